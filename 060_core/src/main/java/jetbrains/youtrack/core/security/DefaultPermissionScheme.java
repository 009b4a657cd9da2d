/*
 * Collects the start-up security setup in name-keyed maps: callers fill it through the add methods
 * and the setter, then read the maps back through the getters. Each add method wraps its arguments
 * in one of the three nested holder classes. Adding a role, user or group under a name already
 * present replaces the earlier entry but keeps that entry's place in the order. The getters return
 * the maps themselves, not copies, so changes made through them show up in the scheme.
 */
package jetbrains.youtrack.core.security;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The roles, users and user groups the security is set up with on start: each permission group
 * (role) by name with its permissions, each user by login and each group by name with the
 * permission group it is granted, plus the permission group of the all-users group. Maps keep
 * the order things were added in.
 */
public class DefaultPermissionScheme {
  /**
   * Keyed by the role name DefaultRole returns. Users and groups refer to a role only by a
   * permission group string, which is not checked against these keys.
   */
  private final Map<String, PermissionGroupInfo> permissionGroups = new LinkedHashMap<String, PermissionGroupInfo>();
  private final Map<String, UserInfo> users = new LinkedHashMap<String, UserInfo>();
  private final Map<String, UserGroupInfo> userGroups = new LinkedHashMap<String, UserGroupInfo>();
  /**
   * Stays null until setAllUsersGroupPermissionGroup is called, since no add method sets it.
   */
  private String allUsersGroupPermissionGroup;

  /**
   * Adds the role under its (localized) name, with its description and permissions.
   */
  public void addPermissionGroup(DefaultRole role) {
    // Keeps only the description and permissions read at this call, not the role object. A later
    // role with the same name overwrites this entry.
    permissionGroups.put(role.getName(), new PermissionGroupInfo(role.getDescription(), role.getPermissions()));
  }

  public void addUser(String login, String password, String fullName, String permissionGroup, boolean banned) {
    // Keyed by login, so a second addUser with the same login replaces the first user's password,
    // name, role and banned flag.
    users.put(login, new UserInfo(password, fullName, permissionGroup, banned));
  }

  public void addUserGroup(String name, String description, String permissionGroup, boolean addNewUsers) {
    userGroups.put(name, new UserGroupInfo(description, permissionGroup, addNewUsers));
  }

  public Map<String, PermissionGroupInfo> getPermissionGroups() {
    return permissionGroups;
  }

  public Map<String, UserInfo> getUsers() {
    return users;
  }

  public Map<String, UserGroupInfo> getUserGroups() {
    return userGroups;
  }

  public String getAllUsersGroupPermissionGroup() {
    return allUsersGroupPermissionGroup;
  }

  public void setAllUsersGroupPermissionGroup(String allUsersGroupPermissionGroup) {
    this.allUsersGroupPermissionGroup = allUsersGroupPermissionGroup;
  }

  public static class PermissionGroupInfo {
    private final String description;
    /**
     * Kept as the Iterable the caller passed in, not copied into a list here.
     */
    private final Iterable<Permission> permissions;

    public PermissionGroupInfo(String description, Iterable<Permission> permissions) {
      this.description = description;
      this.permissions = permissions;
    }

    public String getDescription() {
      return description;
    }

    public Iterable<Permission> getPermissions() {
      return permissions;
    }
  }

  public static class UserInfo {
    private final String password;
    private final String fullName;
    private final String permissionGroup;
    private final boolean banned;

    /**
     * The password is stored exactly as passed and returned unchanged by getPassword.
     */
    public UserInfo(String password, String fullName, String permissionGroup, boolean banned) {
      this.password = password;
      this.fullName = fullName;
      this.permissionGroup = permissionGroup;
      this.banned = banned;
    }

    public String getPassword() {
      return password;
    }

    public String getFullName() {
      return fullName;
    }

    public String getPermissionGroup() {
      return permissionGroup;
    }

    public boolean getBanned() {
      return banned;
    }
  }

  public static class UserGroupInfo {
    private final String description;
    private final String permissionGroup;
    private final boolean addNewUsers;

    /**
     * addNewUsers is only carried through to getAddNewUsers; nothing in this class acts on it.
     */
    public UserGroupInfo(String description, String permissionGroup, boolean addNewUsers) {
      this.description = description;
      this.permissionGroup = permissionGroup;
      this.addNewUsers = addNewUsers;
    }

    public String getDescription() {
      return description;
    }

    public String getPermissionGroup() {
      return permissionGroup;
    }

    public boolean getAddNewUsers() {
      return addNewUsers;
    }
  }
}

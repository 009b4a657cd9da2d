package jetbrains.jetpass.pojo.api.authority;

import java.util.List;

import jetbrains.jetpass.api.authority.ProjectTeam;
import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.api.authority.UserGroup;
import jetbrains.jetpass.api.security.Project;

/**
 * Mutable bean for a user group. Lists are stored and returned by reference. All fields are null
 * until set, including the flags read by isAutoJoin and isAllUsers.
 */
public class UserGroupImpl extends AuthorityHolderImpl implements UserGroup {

  // Fields

  private String myDescription;
  private String myIconUrl;
  private Boolean myAutoJoin;
  /**
   * Parent and subgroups are set separately; setting one side does not update the other.
   */
  private UserGroup myParent;
  private List<UserGroup> mySubgroups;
  private List<ProjectTeam> myTeams;
  private List<User> myOwnUsers;
  /**
   * Per the docs, users holds all members and ownUsers the group's own members. The two lists are
   * set independently and are not kept in step here.
   */
  private List<User> myUsers;
  /**
   * Stored on its own and not computed from the users list, so it can differ from users.size().
   */
  private Integer myUserCount;
  private Project myProject;
  private List<String> myAliasIds;
  private Boolean myAllUsers;

  // Constructors

  public UserGroupImpl() {
  }

  /**
   * Sets only the name; every other field stays null.
   */
  public UserGroupImpl(String name) {
    setName(name);
  }

  // Getters and setters

  /**
   * Whether this group should be included in the 'autoJoinGroups' list of new Auth modules
   *
   */
  public Boolean isAutoJoin() {
    return getAutoJoin();
  }

  /**
   * Whether this group should be a system group 'all users'.
   *
   */
  public Boolean isAllUsers() {
    return getAllUsers();
  }

  /**
   * User group decription
   *
   */
  public String getDescription() {
    return myDescription;
  }

  /**
   * User group decription
   *
   */
  public void setDescription(String value) {
    myDescription = value;
  }

  /**
   * URL of the existing user group icon
   *
   */
  public String getIconUrl() {
    return myIconUrl;
  }

  /**
   * URL of the existing user group icon
   *
   */
  public void setIconUrl(String value) {
    myIconUrl = value;
  }

  /**
   * Whether this group should be included in the 'autoJoinGroups' list of new Auth modules
   *
   */
  public Boolean getAutoJoin() {
    return myAutoJoin;
  }

  /**
   * Whether this group should be included in the 'autoJoinGroups' list of new Auth modules
   *
   */
  public void setAutoJoin(Boolean value) {
    myAutoJoin = value;
  }

  /**
   * Parent user group
   *
   */
  public UserGroup getParent() {
    return myParent;
  }

  /**
   * Parent user group
   *
   */
  public void setParent(UserGroup value) {
    myParent = value;
  }

  /**
   * List of all subgroups
   *
   */
  @Override
  public List<UserGroup> getSubgroups() {
    return mySubgroups;
  }

  /**
   * List of all subgroups
   *
   */
  public void setSubgroups(List<UserGroup> value) {
    mySubgroups = value;
  }

  /**
   * List of related to user group team units
   *
   */
  @Override
  public List<ProjectTeam> getTeams() {
    return myTeams;
  }

  /**
   * List of related to user group team units
   *
   */
  public void setTeams(List<ProjectTeam> value) {
    myTeams = value;
  }

  /**
   * List of all user group's own members
   *
   */
  @Override
  public List<User> getOwnUsers() {
    return myOwnUsers;
  }

  /**
   * List of all user group's own members
   *
   */
  public void setOwnUsers(List<User> value) {
    myOwnUsers = value;
  }

  /**
   * List of all user group members.
   *
   */
  @Override
  public List<User> getUsers() {
    return myUsers;
  }

  /**
   * List of all user group members.
   *
   */
  public void setUsers(List<User> value) {
    myUsers = value;
  }

  /**
   * Approximate count of all user group members.
   *
   */
  public Integer getUserCount() {
    return myUserCount;
  }

  /**
   * Approximate count of all user group members.
   *
   */
  public void setUserCount(Integer value) {
    myUserCount = value;
  }

  /**
   * Associated project
   *
   */
  public Project getProject() {
    return myProject;
  }

  /**
   * Associated project
   *
   */
  public void setProject(Project value) {
    myProject = value;
  }

  @Override
  public List<String> getAliasIds() {
    return myAliasIds;
  }

  public void setAliasIds(List<String> value) {
    myAliasIds = value;
  }

  public Boolean getAllUsers() {
    return myAllUsers;
  }

  /**
   * Whether this group should be a system group 'all users'.
   *
   */
  public void setAllUsers(Boolean value) {
    myAllUsers = value;
  }

}

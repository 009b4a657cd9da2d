/*
 * Mutable data holder grouping a role with lists of users and groups plus two separate totals. The
 * class declares no constructor, so the default one leaves every field null. Nothing here ties the
 * totals to the list sizes, so a caller that sets a list must set its total as well.
 */
package jetbrains.jetpass.pojo.api.security;

import java.util.List;

import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.api.authority.UserGroup;
import jetbrains.jetpass.api.security.Role;
import jetbrains.jetpass.api.security.Team;

public class TeamImpl implements Team {
  private Role myRole;
  private List<User> myUsers;
  private List<UserGroup> myGroups;
  /**
   * Independent of myUsers and myGroups; a team holding 10 users in its list may report any total,
   * or null if none was set.
   */
  private Integer myUsersTotal;
  private Integer myGroupsTotal;

  public Role getRole() {
    return myRole;
  }

  public void setRole(final Role value) {
    myRole = value;
  }

  @Override
  public List<User> getUsers() {
    return myUsers;
  }

  public void setUsers(final List<User> value) {
    myUsers = value;
  }

  @Override
  public List<UserGroup> getGroups() {
    return myGroups;
  }

  public void setGroups(final List<UserGroup> value) {
    myGroups = value;
  }

  public Integer getUsersTotal() {
    return myUsersTotal;
  }

  public void setUsersTotal(final Integer value) {
    myUsersTotal = value;
  }

  public Integer getGroupsTotal() {
    return myGroupsTotal;
  }

  public void setGroupsTotal(final Integer value) {
    myGroupsTotal = value;
  }
}

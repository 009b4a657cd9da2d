/*
 * Permission entry pairing a User with a permission string, with an id from IdItemImpl; setters
 * store both values unchecked, and null is accepted for either.
 */
package jetbrains.jetpass.pojo.api.dashboard;

import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.api.dashboard.UserDashboardPermission;
import jetbrains.jetpass.pojo.api.IdItemImpl;

public class UserDashboardPermissionImpl extends IdItemImpl implements UserDashboardPermission {
  private User myUser;
  private String myPermission;

  public User getUser() {
    return myUser;
  }

  public void setUser(User value) {
    myUser = value;
  }

  public String getPermission() {
    return myPermission;
  }

  public void setPermission(String value) {
    myPermission = value;
  }
}

/*
 * Permission entry pairing a UserGroup with a permission string, with an id from IdItemImpl; both
 * fields start null and setters store whatever value they are given, without validation.
 */
package jetbrains.jetpass.pojo.api.dashboard;

import jetbrains.jetpass.api.authority.UserGroup;
import jetbrains.jetpass.api.dashboard.UserGroupDashboardPermission;
import jetbrains.jetpass.pojo.api.IdItemImpl;

public class UserGroupDashboardPermissionImpl extends IdItemImpl implements UserGroupDashboardPermission {
  private UserGroup myUserGroup;
  private String myPermission;

  public UserGroup getUserGroup() {
    return myUserGroup;
  }

  public void setUserGroup(UserGroup value) {
    myUserGroup = value;
  }

  public String getPermission() {
    return myPermission;
  }

  public void setPermission(String value) {
    myPermission = value;
  }
}

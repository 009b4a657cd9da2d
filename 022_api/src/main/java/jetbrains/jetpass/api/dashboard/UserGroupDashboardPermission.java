/*
 * Adds to a DashboardPermission the UserGroup it refers to, read through getUserGroup.
 */
package jetbrains.jetpass.api.dashboard;

import jetbrains.jetpass.api.authority.UserGroup;

public interface UserGroupDashboardPermission extends DashboardPermission {

    UserGroup getUserGroup();
}

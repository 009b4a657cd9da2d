/*
 * Adds to a DashboardPermission the User it refers to, read through getUser.
 */
package jetbrains.jetpass.api.dashboard;

import jetbrains.jetpass.api.authority.User;

public interface UserDashboardPermission extends DashboardPermission {

    User getUser();
}

/*
 * A permission on a dashboard: an id item that carries its permission value.
 */
package jetbrains.jetpass.api.dashboard;

import jetbrains.jetpass.api.IdItem;

public interface DashboardPermission extends IdItem {

    String getPermission();
}

/*
 * A named dashboard with an owner, its data, an access value, a favorite flag, an ordinal and the
 * permissions granted on it.
 */
package jetbrains.jetpass.api.dashboard;

import jetbrains.jetpass.api.IdItem;
import jetbrains.jetpass.api.authority.User;

public interface Dashboard extends IdItem {

    String getName();

    User getOwner();

    String getData();

    Iterable<? extends DashboardPermission> getPermissions();

    String getAccess();

    Boolean isFavorite();

    Integer getOrdinal();
}

/*
 * Settings of a license: its name and key, its LicenseInfo, and the service it belongs to. It also
 * lists its users and the groups users are automatically joined to, with a count of available
 * licenses.
 */
package jetbrains.jetpass.api.settings;

import jetbrains.jetpass.api.Service;
import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.api.authority.UserGroup;

public interface LicenseSettings extends Settings {

    LicenseInfo getLicenseInfo();

    String getLicenseName();

    String getLicenseKey();

    Service getService();

    Iterable<? extends User> getUsers();

    Iterable<? extends UserGroup> getAutoJoinGroups();

    Integer getAvailableLicenses();

    interface LicenseInfo {

        /**
         * Whether the licence forbids banning the guest user.
         */
        boolean isGuestBanForbidden();
    }
}

/*
 * A service as an authority holder, so besides its name and project roles it has its own fields.
 * These are its key and secret, the URLs it runs at and redirects to, the resources, permissions
 * and default roles it defines, its license settings, and the holders that may view it.
 */
package jetbrains.jetpass.api;

import java.util.Calendar;
import jetbrains.jetpass.api.authority.AuthorityHolder;
import jetbrains.jetpass.api.authority.UserGroup;
import jetbrains.jetpass.api.security.Permission;
import jetbrains.jetpass.api.security.Resource;
import jetbrains.jetpass.api.security.Role;
import jetbrains.jetpass.api.settings.LicenseSettings;

public interface Service extends AuthorityHolder {

    Boolean isVerified();

    Boolean isTrusted();

    String getKey();

    String getApplicationName();

    String getVersion();

    String getVendor();

    Calendar getReleaseDate();

    String getHomeUrl();

    Iterable<String> getBaseUrls();

    String getUserUriPattern();

    String getGroupUriPattern();

    Iterable<String> getRedirectUris();

    /**
     * Each entry gives a redirect URI together with where and when it was tried.
     */
    Iterable<? extends UntrustedRedirectURI> getUntrustedRedirectUris();

    String getSecret();

    String getIconUrl();

    Iterable<? extends Resource> getResources();

    Iterable<? extends Permission> getPermissions();

    Iterable<? extends Role> getDefaultRoles();

    Iterable<? extends UserGroup> getHeaderVisibleGroups();

    LicenseSettings getLicenseSettings();

    Iterable<? extends AuthorityHolder> getViewers();
}

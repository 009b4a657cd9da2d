/*
 * Describes an installable widget by key: its version strings, repository and archive origin,
 * manifest, disabled flag, application names, accessible services, capabilities and repository
 * icon.
 */
package jetbrains.jetpass.api.widget;

import jetbrains.jetpass.api.IdItem;
import jetbrains.jetpass.api.Service;
import jetbrains.jetpass.api.authority.User;

public interface Widget extends IdItem {

    String getKey();
    String getVersion();
    String getInstalledVersion();
    String getLatestVersion();
    Boolean isInstalledFromRepository();
    String getArchiveId();
    String getManifest();
    @Deprecated
    User getOwner();
    Boolean isDisabled();

    Iterable<String> getApplicationNames();
    Iterable<? extends Service> getAccessibleServices();
    Iterable<String> getCapabilities();
    String getRepositoryIconUrl();
}

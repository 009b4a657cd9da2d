/*
 * Finds Hub services by type id, either all of them or only the first, which may be null.
 */
package jetbrains.youtrack.api.ring;

import jetbrains.jetpass.api.Service;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RingServiceDiscovery {
    /**
     * Name of the Slack integration service.
     */
    public static final String SLACK_KONNECTOR = "YouTrack Slack Integration";

    @NotNull Iterable<Service> allByType(@NotNull String serviceTypeId);

    @Nullable Service firstByType(@NotNull String serviceTypeId);
}

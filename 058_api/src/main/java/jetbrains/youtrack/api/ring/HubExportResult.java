/*
 * Error flag and message plus optional Hub uuid, Hub message and exception; ExportFailedException
 * builds its message, cause and Hub error from these.
 */
package jetbrains.youtrack.api.ring;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * RingAPI data export outcome
 */
public interface HubExportResult {

    @NotNull boolean hasError();

    @NotNull String getMessage();

    @Nullable String getHubUuid();

    @Nullable String getHubMessage();

    @Nullable Exception getException();
}

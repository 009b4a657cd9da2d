package jetbrains.jetpass.service.api;

import java.net.URI;
import java.net.URL;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Java, so that Kotlin callers can read the getters as properties (urlProvider.loginUrl) and
 * Kotlin implementations can still override them as functions.
 */
public interface FrontendURLProvider {
    @NotNull
    URI getErrorUrl();

    @NotNull
    URI getLoginUrl();

    @NotNull
    URI getRegisterUrl();

    @NotNull
    URI getRestoreCodeUrl(@NotNull String code);

    /**
     * serviceId, userId and baseUrl may each be null, so implementations must handle absence.
     */
    @NotNull
    URI getInviteURL(@NotNull String code, @Nullable String serviceId, @Nullable String userId, @Nullable String baseUrl);

    @NotNull
    URI getRequestEmailVerificationURL();

    @NotNull
    URI redirectApprovalUrl(@NotNull String csrfKey);

    @NotNull
    URL getAbsoluteFrontEndURL();

    @NotNull
    URL getProfileURL(@NotNull String userId);
}

package jetbrains.youtrack.api.ring;

import com.intellij.hub.auth.oauth2.token.AccessToken;

/**
 * Authenticates this service to the user service (bean "hubAuthenticationClient"), so that calls
 * to other services registered there can carry the service's own token.
 */
public interface HubAuthenticationClient {
  /**
   * A token issued to this service itself (not to a user), for the Authorization header.
   */
  AccessToken loginAsHubService();
}

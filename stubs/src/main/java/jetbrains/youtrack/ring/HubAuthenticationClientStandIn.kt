/*
 * Stand-in for the tracker's sign-in to the hub as a service (bean "hubAuthenticationClient"),
 * whose hub integration is not part of this build (see RingConfigStandIn): the user service is
 * embedded, but nothing in the tree registers the tracker there as a service or gives the tracker
 * a service secret (RingConfig has the id only, null here), so no token can be had and none is
 * made up; the one caller (the code-review server's REST client) logs the failure.
 */
package jetbrains.youtrack.ring

import com.intellij.hub.auth.oauth2.token.AccessToken
import jetbrains.youtrack.api.ring.HubAuthenticationClient

class HubAuthenticationClientStandIn : HubAuthenticationClient {

  override fun loginAsHubService(): AccessToken =
      throw UnsupportedOperationException("The tracker is not registered as a service in the user service (hub integration not configured)")
}

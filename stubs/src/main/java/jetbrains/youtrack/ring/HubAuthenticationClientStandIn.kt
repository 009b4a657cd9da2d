/*
 * Stand-in for the tracker's sign-in to the hub as a service (bean "hubAuthenticationClient"),
 * which is not part of this build (see RingConfigStandIn): there is no hub to issue the tracker a
 * service token, so none is made up; the one caller (the Upsource REST client) reports the failure.
 */
package jetbrains.youtrack.ring

import com.intellij.hub.auth.oauth2.token.AccessToken
import jetbrains.youtrack.api.ring.HubAuthenticationClient

class HubAuthenticationClientStandIn : HubAuthenticationClient {

  override fun loginAsHubService(): AccessToken = throw UnsupportedOperationException("No hub in this build")
}

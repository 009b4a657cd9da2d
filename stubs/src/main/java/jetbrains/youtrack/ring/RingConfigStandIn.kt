/*
 * Stand-in for the tracker's link to the hub (the sign-in service the tracker can be connected
 * to), which is not part of this build. The user service runs in the same web application
 * (tracker-startup.xml), so the hub is embedded, but the tracker is never connected to it: the
 * integration is not configured, and the tracker keeps its own users and security.
 */
package jetbrains.youtrack.ring

import jetbrains.youtrack.api.ring.RingConfig
import mu.KLogging

class RingConfigStandIn : RingConfig {
  companion object : KLogging()

  override fun initHubIntegration() {
    logger.info { "Hub integration is not configured: the tracker uses its own users and security" }
  }

  override fun isConfigured() = false

  override fun isEnabled() = false

  override fun isBroken() = false

  override fun isReadOnly() = false

  override fun hasEmbeddedHub() = true

  override fun getYouTrackServiceId(): String? = null

  override fun getYoutrackMobileServiceId(): String? = null

  override fun getYoutrackMobileServiceSecret(): String? = null
}

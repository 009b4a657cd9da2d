/*
 * Stand-in for the links into the hub (bean "ringUrls"), which is not part of this build (see
 * RingConfigStandIn): no hub URL is configured and users have no hub profile, so the hub URL and the
 * hub avatar of a user are null. The hub's project page is asked for only when the hub is not
 * embedded, which it always is here.
 */
package jetbrains.youtrack.ring

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.ring.RingUrls

class RingUrlsStandIn : RingUrls {

  override fun getHubUrl(): String? = null

  override fun getHubUserAvatarUrl(userEntity: Entity?): String? = null

  override fun getCreateHubProjectUrl(): String = throw UnsupportedOperationException("No hub in this build")

  // Members nothing in the tracker calls.
  override fun getAbsoluteHubUserAvatarUrl(userEntity: Entity?): String = throw UnsupportedOperationException("No hub in this build")

  override fun getHubUserUrl(userEntity: Entity?): String = throw UnsupportedOperationException("No hub in this build")

  override fun getHubGroupsUrl(): String = throw UnsupportedOperationException("No hub in this build")

  override fun getHubGroupUrl(hubGroup: Entity?): String = throw UnsupportedOperationException("No hub in this build")

  override fun getRingSetupPageUrl(): String = throw UnsupportedOperationException("No hub in this build")
}

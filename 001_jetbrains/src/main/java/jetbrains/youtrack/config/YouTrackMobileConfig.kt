/*
 * Exposes the YouTrack Mobile service ID and secret, both read from ringConfig, as read-only
 * singleton properties.
 */
package jetbrains.youtrack.config

import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.gaprest.util.SingletonEntity

class YouTrackMobileConfig : SingletonEntity() {
    val serviceId by readOnlyDelegate { ringConfig.youtrackMobileServiceId }
    val serviceSecret by readOnlyDelegate { ringConfig.youtrackMobileServiceSecret }
}

/*
 * Exposes the hub connection settings as read-only properties, each computed by a block passed to
 * readOnlyDelegate that reads ringUrls or ringConfig.
 */
package jetbrains.youtrack.config

import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.gaprest.util.SingletonEntity

open class RingFrontendConfig : SingletonEntity() {
  val url by readOnlyDelegate {ringUrls.hubUrl}
  val serviceId by readOnlyDelegate {ringConfig.youTrackServiceId}
  val configured: Boolean by readOnlyDelegate {ringConfig.isConfigured}
  val enabled: Boolean by readOnlyDelegate {ringConfig.isEnabled}
  val broken: Boolean by readOnlyDelegate {ringConfig.isBroken}
  val readOnly: Boolean by readOnlyDelegate {ringConfig.isReadOnly}
  val hasEmbeddedHub: Boolean by readOnlyDelegate {ringConfig.hasEmbeddedHub()}
  /**
   * Nests the per-service URLs from RingServicesFrontendConfig, created inside the delegate block.
   */
  val services: RingServicesFrontendConfig by readOnlyDelegate {RingServicesFrontendConfig()}
}

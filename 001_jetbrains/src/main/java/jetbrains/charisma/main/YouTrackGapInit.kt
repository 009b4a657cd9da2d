/*
 * Registers the license, transactional and context filters on the Jersey ResourceConfig that
 * GapInit receives, and is provided as the Spring service gapInit.
 */
package jetbrains.charisma.main

import jetbrains.youtrack.gaprest.GapInit

import org.glassfish.jersey.server.ResourceConfig
import org.springframework.stereotype.Service

@Service("gapInit")
class YouTrackGapInit : GapInit {
  override fun invoke(config: ResourceConfig) {
    config.register(YouTrackLicenseFilter::class.java)
    config.register(YouTrackTransactionalFilter::class.java)
    config.register(YouTrackContextFilter::class.java)
  }
}

/*
 * Publishes read-only facts about the deployment: whether it is hosted, the domain from the
 * application metadata, and an availability zone. Each value is computed by its delegate block.
 */
package jetbrains.youtrack.config

import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.gaprest.util.SingletonEntity

import jetbrains.charisma.main.ConfigurationUtil
import jetbrains.charisma.persistent.applicationMetaData

open class HostedFrontendConfig: SingletonEntity() {
    val hosted by readOnlyDelegate { ConfigurationUtil.isYoutrackHosted() }
    val domain by readOnlyDelegate { applicationMetaData.getProperty("domain") }
    /**
     * This is null when the JVM was started without this system property.
     */
    val availabilityZone by readOnlyDelegate { System.getProperty("jetbrains.youtrack.hosted.availabilityZone") }
}

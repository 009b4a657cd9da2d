/*
 * Plugin that also gives BundlesResourceFactory a wrapper class for one persistent bundle class.
 */
package jetbrains.charisma.persistence.customfields

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl

import jetbrains.youtrack.gaprest.db.DatabaseEntity

interface BundlesResourcePluginWithMapping: BundlesResourcePlugin {
    val bundleMapping: Pair<Class<out BasePersistentClassImpl>, Class<out DatabaseEntity>>
}

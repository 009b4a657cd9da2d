/*
 * Registers the "state" resource path and maps the persistent class StatesBundleImpl to the
 * DatabaseEntity type StateBundle, so the inherited bundle-resource logic serves state bundles.
 */
package jetbrains.charisma.customfields.complex.state

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl

import jetbrains.charisma.customfields.complex.common.BaseBundlesResourcePluginWithMapping
import jetbrains.youtrack.gaprest.db.DatabaseEntity

class StateBundleResourcePlugin : BaseBundlesResourcePluginWithMapping() {
    override val path: String get() {
        return "state"
    }

    override val bundleMapping: Pair<Class<out BasePersistentClassImpl>, Class<out DatabaseEntity>> get() {
        return StatesBundleImpl::class.java to StateBundle::class.java
    }
}

/*
 * Registers version bundles under the "version" resource path, pairing the persistent class
 * ProjectVersionsBundleImpl with the REST entity VersionBundle so the base plugin can map between
 * them.
 */
package jetbrains.charisma.customfields.complex.version

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import jetbrains.charisma.customfields.complex.common.BaseBundlesResourcePluginWithMapping
import jetbrains.youtrack.gaprest.db.DatabaseEntity

class VersionBundleResourcePlugin : BaseBundlesResourcePluginWithMapping() {
    override val path: String get() = "version"

    override val bundleMapping get()
            = Pair<Class<out BasePersistentClassImpl>, Class<out DatabaseEntity>>(
            ProjectVersionsBundleImpl::class.java,
            VersionBundle::class.java)
}

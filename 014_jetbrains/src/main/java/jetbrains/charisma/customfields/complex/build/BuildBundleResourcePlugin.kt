/*
 * REST plugin for build bundles that serves them under the "build" path and maps the persistent
 * bundle class to its resource class.
 */
package jetbrains.charisma.customfields.complex.build

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import jetbrains.charisma.customfields.complex.common.BaseBundlesResourcePluginWithMapping
import jetbrains.youtrack.gaprest.db.DatabaseEntity

class BuildBundleResourcePlugin : BaseBundlesResourcePluginWithMapping() {
    override val path: String get() {
        return "build"
    }

    /**
     * A new pair is built on each read; the first element is the stored class and the second the
     * class it is exposed as.
     */
    override val bundleMapping: Pair<Class<out BasePersistentClassImpl>, Class<out DatabaseEntity>> get() =
        BuildsBundleImpl::class.java to BuildBundle::class.java

}

/*
 * Plugs enum bundles into the bundle resource plugin. It maps persistent EnumFieldsBundleImpl
 * entities to EnumBundle resources and serves them under the path segment "enum".
 */
package jetbrains.charisma.customfields.complex.enumeration

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import jetbrains.charisma.customfields.complex.common.BaseBundlesResourcePluginWithMapping
import jetbrains.youtrack.gaprest.db.DatabaseEntity

open class EnumBundleResourcePlugin : BaseBundlesResourcePluginWithMapping() {
    override val bundleMapping: Pair<Class<out BasePersistentClassImpl>, Class<out DatabaseEntity>>
        get() = EnumFieldsBundleImpl::class.java to EnumBundle::class.java

    open override val path: String
        get() = "enum"
}

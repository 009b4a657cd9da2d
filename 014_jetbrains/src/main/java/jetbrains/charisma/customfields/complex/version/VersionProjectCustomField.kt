/*
 * Project-level custom field whose values come from a version bundle; it supplies the typed
 * persistent wrapper and the bundle and element classes that the generic base works with.
 */
package jetbrains.charisma.customfields.complex.version

import jetbrains.charisma.customfields.complex.common.BaseBundleProjectCustomField
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import kotlinx.dnq.toXd
import kotlin.reflect.KClass

class VersionProjectCustomField : BaseBundleProjectCustomField<VersionBundle, VersionBundleElement>() {
    /**
     * Converts the underlying entity to its typed persistent form on every read.
     */
    override val xdEntity: XdBundleProjectCustomField
        get() = entity.toXd()
    override val type: KClass<VersionBundle>
        get() = VersionBundle::class
    override val elementType: KClass<VersionBundleElement>
        get() = VersionBundleElement::class
}

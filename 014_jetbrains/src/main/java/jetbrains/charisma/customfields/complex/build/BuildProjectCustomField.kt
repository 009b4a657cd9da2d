/*
 * Project-level build field that reports its bundle and element classes to the generic base, and
 * views its raw entity as a bundle project field.
 */
package jetbrains.charisma.customfields.complex.build

import jetbrains.charisma.customfields.complex.common.BaseBundleProjectCustomField
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import kotlinx.dnq.toXd
import kotlin.reflect.KClass

open class BuildProjectCustomField : BaseBundleProjectCustomField<BuildBundle, BuildBundleElement>() {
    override val xdEntity: XdBundleProjectCustomField
        get() = entity.toXd<XdBundleProjectCustomField>()

    /**
     * These two classes tell the base which bundle and element wrappers this field works with.
     */
    override val type: KClass<BuildBundle> get() = BuildBundle::class
    override val elementType: KClass<BuildBundleElement> get() = BuildBundleElement::class
}

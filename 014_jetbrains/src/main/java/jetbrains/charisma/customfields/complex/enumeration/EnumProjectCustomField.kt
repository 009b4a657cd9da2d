/*
 * Project-level custom field bound to enum bundles. It reads its entity as
 * XdBundleProjectCustomField and tells the generic base class that its bundle type is EnumBundle
 * and its element type is EnumBundleElement.
 */
package jetbrains.charisma.customfields.complex.enumeration

import jetbrains.charisma.customfields.complex.common.BaseBundleProjectCustomField
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import kotlinx.dnq.toXd
import kotlin.reflect.KClass

open class EnumProjectCustomField : BaseBundleProjectCustomField<EnumBundle, EnumBundleElement>() {

    override val xdEntity: XdBundleProjectCustomField get() = entity.toXd()

    override val elementType: KClass<EnumBundleElement>
        get() = EnumBundleElement::class

    override val type: KClass<EnumBundle>
        get() = EnumBundle::class
}

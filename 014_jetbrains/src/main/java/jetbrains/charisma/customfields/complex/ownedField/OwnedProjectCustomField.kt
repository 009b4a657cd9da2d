package jetbrains.charisma.customfields.complex.ownedField

import jetbrains.charisma.customfields.complex.common.BaseBundleProjectCustomField
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import kotlinx.dnq.toXd
import kotlin.reflect.KClass

/**
 * Project field whose bundle is an OwnedBundle holding OwnedBundleElement values; the two getters
 * report these classes to the base class.
 */
open class OwnedProjectCustomField : BaseBundleProjectCustomField<OwnedBundle, OwnedBundleElement>() {
    override val xdEntity: XdBundleProjectCustomField
        get() = entity.toXd<XdBundleProjectCustomField>()

    override fun getType(): KClass<OwnedBundle> {
        return OwnedBundle::class
    }

    override fun getElementType(): KClass<OwnedBundleElement> {
        return OwnedBundleElement::class
    }
}

/*
 * Project-level settings wrapper for owned fields, binding the generic bundle project field base
 * to the OwnedBundle and OwnedBundleElement classes.
 */
package jetbrains.charisma.customfields.complex.ownedField

import jetbrains.charisma.customfields.complex.common.BaseBundleProjectCustomField
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import kotlinx.dnq.toXd
import kotlin.reflect.KClass

open class OwnedProjectCustomField : BaseBundleProjectCustomField<OwnedBundle, OwnedBundleElement>() {
    /**
     * Converted from the wrapped entity on each access.
     */
    override val xdEntity: XdBundleProjectCustomField
        get() = entity.toXd<XdBundleProjectCustomField>()

    override val type: KClass<OwnedBundle> get() {
        return OwnedBundle::class
    }

    override val elementType: KClass<OwnedBundleElement> get() {
        return OwnedBundleElement::class
    }
}

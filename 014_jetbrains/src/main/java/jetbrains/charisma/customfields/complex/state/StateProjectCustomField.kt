/*
 * Project-level custom field bound to a state bundle: it exposes its entity as an
 * XdBundleProjectCustomField through toXd, and reports StateBundle and StateBundleElement as the
 * bundle and element types the base class works with.
 */
package jetbrains.charisma.customfields.complex.state

import jetbrains.charisma.customfields.complex.common.BaseBundleProjectCustomField
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField

import kotlin.reflect.KClass

import kotlinx.dnq.toXd

class StateProjectCustomField() : BaseBundleProjectCustomField<StateBundle, StateBundleElement>() {
    override val xdEntity: XdBundleProjectCustomField get() = entity.toXd()

    override val type: KClass<StateBundle> get() {
        return StateBundle::class
    }

    override val elementType: KClass<StateBundleElement> get() {
        return StateBundleElement::class
    }
}

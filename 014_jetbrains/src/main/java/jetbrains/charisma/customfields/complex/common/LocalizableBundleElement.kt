/*
 * Adds an optional localized name to bundle elements. updateFrom copies the base properties
 * through the superclass before copying localizedName.
 */
package jetbrains.charisma.customfields.complex.common

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.string

abstract class LocalizableBundleElement : BundleElement() {
    var localizedName: String? by string()

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        apply(that, LocalizableBundleElement::localizedName)
    }
}

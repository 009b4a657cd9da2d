/*
 * Sort order for the elements of an XdOwnedFieldBundle; leading and moved return the base class
 * values unchanged.
 */
package jetbrains.charisma.customfields.complex.ownedField

import jetbrains.charisma.customfields.complex.common.BundleSortOrder
import jetbrains.charisma.customfields.persistence.fields.XdOwnedFieldBundle

open class OwnedElementsOrder(bundle: XdOwnedFieldBundle? = null) : BundleSortOrder<OwnedBundleElement>(bundle) {
    override val leading: OwnedBundleElement? get() {
        return super.leading
    }

    override val moved: OwnedBundleElement? get() {
        return super.moved
    }
}

/*
 * Narrows the generic bundle sort order, built from an optional XdStatesBundle, to state elements;
 * leading and moved just return the base class values typed as StateBundleElement.
 */
package jetbrains.charisma.customfields.complex.state

import jetbrains.charisma.customfields.complex.common.BundleSortOrder
import jetbrains.charisma.customfields.persistence.fields.XdStatesBundle

class StateElementsOrder constructor(bundle: XdStatesBundle? = null): BundleSortOrder<StateBundleElement>(bundle) {
    override val leading: StateBundleElement? get() {
        return super<BundleSortOrder>.leading
    }

    override val moved: StateBundleElement? get() {
        return super<BundleSortOrder>.moved
    }
}

package jetbrains.charisma.customfields.complex.state

import jetbrains.charisma.customfields.complex.common.BundleSortOrder
import jetbrains.charisma.customfields.persistence.fields.XdStatesBundle

/**
 * Bundle sort order for state elements; the bundle may be null.
 */
class StateElementsOrder constructor(bundle: XdStatesBundle? = null): BundleSortOrder<StateBundleElement>(bundle) {
    /**
     * Defers to BundleSortOrder, typed as StateBundleElement.
     */
    override fun getLeading(): StateBundleElement? {
        return super<BundleSortOrder>.getLeading()
    }

    override fun getMoved(): StateBundleElement? {
        return super<BundleSortOrder>.getMoved()
    }
}

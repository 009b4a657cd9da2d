package jetbrains.charisma.customfields.complex.ownedField

import jetbrains.charisma.customfields.complex.common.BundleSortOrder
import jetbrains.charisma.customfields.persistence.fields.XdOwnedFieldBundle

/**
 * The bundle defaults to null. Both overrides only delegate to the base class.
 */
open class OwnedElementsOrder(bundle: XdOwnedFieldBundle? = null) : BundleSortOrder<OwnedBundleElement>(bundle) {
    override fun getLeading(): OwnedBundleElement? {
        return super.getLeading()
    }

    override fun getMoved(): OwnedBundleElement? {
        return super.getMoved()
    }
}

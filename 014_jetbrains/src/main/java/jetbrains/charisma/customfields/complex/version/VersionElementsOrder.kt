/*
 * Sort order for the elements of a version bundle, optionally bound to one bundle; leading and
 * moved simply return the base values, typed as VersionBundleElement.
 */
package jetbrains.charisma.customfields.complex.version

import jetbrains.charisma.customfields.complex.common.BundleSortOrder
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersionsBundle

class VersionElementsOrder(bundle: XdProjectVersionsBundle? = null) : BundleSortOrder<VersionBundleElement>(bundle) {
    override val leading: VersionBundleElement?
        get() = super.leading

    override val moved: VersionBundleElement?
        get() = super.moved
}

/*
 * Sort order for build elements, bound to an optional typed build bundle.
 */
package jetbrains.charisma.customfields.complex.build

import jetbrains.charisma.customfields.complex.common.BundleSortOrder
import jetbrains.charisma.customfields.persistence.fields.XdBuildsBundle

class BuildElementsOrder(bundle: XdBuildsBundle? = null) : BundleSortOrder<BuildBundleElement>(bundle) {
    /**
     * Both overrides return exactly what the base class returns.
     */
    override val leading: BuildBundleElement?
        get() = super.leading
    override val moved: BuildBundleElement?
        get() = super.moved
}

/*
 * Exposes a build bundle as a resource whose element list is linked both ways to each element's
 * bundle, reached through the child link and filtered with no security restriction.
 */
package jetbrains.charisma.customfields.complex.build

import jetbrains.charisma.customfields.complex.common.BaseBundle
import jetbrains.charisma.customfields.complex.common.BundleElementsResourceFactory
import jetbrains.charisma.customfields.complex.common.BundleSortOrder
import jetbrains.charisma.customfields.persistence.fields.XdBuildsBundle
import jetbrains.charisma.main.noopSecurityFilter
import jetbrains.youtrack.gaprest.db.helpers.bidir_many
import kotlinx.dnq.toXd

open class BuildBundle : BaseBundle<BuildBundleElement>() {
    /**
     * Converted from the raw entity on every read, so no typed wrapper is cached.
     */
    override val xdEntity: XdBuildsBundle
        get() = entity.toXd<XdBuildsBundle>()

    override var values: Collection<BuildBundleElement> by bidir_many(BuildBundleElement::class, BuildBundleElement::bundle)
        .by("children")
        .resource(BundleElementsResourceFactory(BuildBundleElement::class.java))
        .filter(noopSecurityFilter())

    /**
     * A new order object is built on each read, bound to this bundle's current typed entity.
     */
    override val sortOrder: BundleSortOrder<BuildBundleElement>
        get() = BuildElementsOrder(xdEntity)
}

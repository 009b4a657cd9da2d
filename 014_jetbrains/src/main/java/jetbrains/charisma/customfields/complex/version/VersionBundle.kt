/*
 * A version bundle whose values are its version elements, stored through the bundle entity's
 * "children" link and paired with each element's bundle property. Its sort order is rebuilt from
 * the typed entity on every read.
 */
package jetbrains.charisma.customfields.complex.version

import jetbrains.charisma.customfields.complex.common.BaseBundle
import jetbrains.charisma.customfields.complex.common.BundleElementsResourceFactory
import jetbrains.charisma.customfields.complex.common.BundleSortOrder
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersionsBundle
import jetbrains.charisma.main.noopSecurityFilter
import jetbrains.youtrack.gaprest.db.helpers.bidir_many
import kotlinx.dnq.toXd

open class VersionBundle : BaseBundle<VersionBundleElement>() {
    /**
     * Converts the raw entity to its typed form on each access; no result is kept.
     */
    override val xdEntity: XdProjectVersionsBundle get() = entity.toXd()

    /**
     * Elements are exposed as resources of VersionBundleElement.
     */
    override var values: Collection<VersionBundleElement> by bidir_many(VersionBundleElement::class, VersionBundleElement::bundle)
            .by("children")
            .resource(BundleElementsResourceFactory(VersionBundleElement::class.java))
            .filter(noopSecurityFilter())

    /**
     * Builds a new VersionElementsOrder on each read from the current typed entity.
     */
    override val sortOrder: BundleSortOrder<VersionBundleElement>
        get() = VersionElementsOrder(xdEntity)
}

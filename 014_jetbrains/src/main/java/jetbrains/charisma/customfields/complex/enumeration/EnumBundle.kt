/*
 * Exposes an enum fields bundle as a REST entity. The stored entity is read as XdEnumFieldsBundle,
 * its elements are exposed as EnumBundleElement values, and their order comes from
 * EnumElementsOrder.
 */
package jetbrains.charisma.customfields.complex.enumeration

import jetbrains.charisma.customfields.complex.common.BaseBundle
import jetbrains.charisma.customfields.complex.common.BundleElementsResourceFactory
import jetbrains.charisma.customfields.complex.common.BundleSortOrder
import jetbrains.charisma.customfields.persistence.fields.XdEnumFieldsBundle
import jetbrains.charisma.main.noopSecurityFilter
import jetbrains.youtrack.gaprest.db.helpers.bidir_many
import kotlinx.dnq.toXd

open class EnumBundle : BaseBundle<EnumBundleElement>() {
    override val xdEntity: XdEnumFieldsBundle get() = entity.toXd()

    /**
     * Two-way link to EnumBundleElement.bundle, stored as "children". Elements pass through
     * noopSecurityFilter.
     */
    override var values: Collection<EnumBundleElement> by bidir_many(EnumBundleElement::class, EnumBundleElement::bundle).by("children")
            .resource(BundleElementsResourceFactory(EnumBundleElement::class.java))
            .filter(noopSecurityFilter())

    /**
     * Builds a new order object on each read, bound to the current entity.
     */
    override val sortOrder: BundleSortOrder<EnumBundleElement>
        get() = EnumElementsOrder(xdEntity)
}

/*
 * The resource view of an owned-field bundle. It reads the stored entity as XdOwnedFieldBundle,
 * exposes the bundle's elements as values and builds an ordering helper from the same entity.
 */
package jetbrains.charisma.customfields.complex.ownedField

import jetbrains.charisma.customfields.complex.common.BaseBundle
import jetbrains.charisma.customfields.complex.common.BundleElementsResourceFactory
import jetbrains.charisma.customfields.complex.common.BundleSortOrder
import jetbrains.charisma.customfields.persistence.fields.XdOwnedFieldBundle
import jetbrains.charisma.main.noopSecurityFilter
import jetbrains.youtrack.gaprest.db.helpers.bidir_many

import kotlinx.dnq.toXd

open class OwnedBundle : BaseBundle<OwnedBundleElement>() {
    override val xdEntity: XdOwnedFieldBundle get() {
        return entity.toXd<XdOwnedFieldBundle>()
    }

    /**
     * Linked both ways with each element's bundle property, read through the children link, served
     * through the element resource factory and passed through the no-op security filter.
     */
    override var values by bidir_many(OwnedBundleElement::bundle)
            .by("children")
            .resource(BundleElementsResourceFactory(OwnedBundleElement::class.java))
            .filter(noopSecurityFilter())

    /**
     * Each read builds a new OwnedElementsOrder.
     */
    override val sortOrder: BundleSortOrder<OwnedBundleElement> get() {
        return OwnedElementsOrder(xdEntity)
    }
}

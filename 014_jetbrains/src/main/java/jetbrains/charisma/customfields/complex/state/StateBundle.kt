/*
 * Exposes a states bundle as a resource. Its values are a bidirectional many-link, stored as
 * "children", that pairs with each element's bundle property. The persistent entity and the sort
 * order are derived from the underlying entity each time they are read.
 */
package jetbrains.charisma.customfields.complex.state

import jetbrains.charisma.customfields.complex.common.BaseBundle
import jetbrains.charisma.customfields.complex.common.BundleElementsResourceFactory
import jetbrains.charisma.customfields.complex.common.BundleSortOrder
import jetbrains.charisma.customfields.persistence.fields.XdStatesBundle
import jetbrains.charisma.main.noopSecurityFilter
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.helpers.bidir_many
import kotlinx.dnq.toXd

open class StateBundle : BaseBundle<StateBundleElement>() {
    override var values: Collection<StateBundleElement> by bidir_many(StateBundleElement::class, StateBundleElement::bundle).by("children").resource(BundleElementsResourceFactory(StateBundleElement::class.java)).filter(noopSecurityFilter())
    override val xdEntity: XdStatesBundle
        get() = (entity as Entity).toXd()
    /**
     * A new StateElementsOrder is built around the current XdStatesBundle on every read.
     */
    override val sortOrder: BundleSortOrder<StateBundleElement>
        get() = StateElementsOrder(xdEntity)
}

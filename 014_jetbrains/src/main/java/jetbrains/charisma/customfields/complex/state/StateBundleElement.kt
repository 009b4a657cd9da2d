/*
 * Describes one localizable state value with a resolved flag. It links back to its owning
 * StateBundle, and its persistent form is an XdState.
 */
package jetbrains.charisma.customfields.complex.state

import jetbrains.charisma.customfields.complex.common.LocalizableBundleElement
import jetbrains.charisma.customfields.persistence.fields.XdState
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.youtrack.gaprest.db.helpers.bidir_from_many
import kotlinx.dnq.toXd

open class StateBundleElement : LocalizableBundleElement() {
    /**
     * The read-only inverse of StateBundle.values.
     */
    override val bundle: StateBundle? by bidir_from_many(StateBundle::values)
    var isResolved: Boolean by boolean()
    override val xdEntity: XdState
        get() = (entity as Entity).toXd()

    /**
     * Runs the inherited update first, then copies isResolved from that, so a changed resolved
     * flag is carried over as well.
     */
    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        super.updateFrom(that)
        apply(that, StateBundleElement::isResolved)
    }
}

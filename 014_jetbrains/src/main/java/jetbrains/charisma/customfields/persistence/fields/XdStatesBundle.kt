/*
 * Binds a states bundle entity to its legacy type and lists its elements as typed states in the
 * order sortedChildren gives.
 */
package jetbrains.charisma.customfields.persistence.fields

import jetbrains.charisma.customfields.complex.state.StatesBundleImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery

class XdStatesBundle(entity: Entity) : XdFieldBundle<XdState>(entity) {
    companion object : XdLegacyEntityType<StatesBundleImpl, XdStatesBundle>()

    /**
     * supportedSortProperties is not overridden here, so this bundle uses the inherited list.
     */
    override val sortedElements: XdQuery<XdState>
        get() = sortedChildren.asQuery(XdState)
}

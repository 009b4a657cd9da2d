package jetbrains.charisma.customfields.persistence.fields

import jetbrains.charisma.customfields.complex.state.StateImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.xdBooleanProp

/**
 * A state of a states bundle; issues in a resolved state count as resolved.
 */
class XdState(entity: Entity) : XdLocalizableField(entity) {
    companion object : XdLegacyEntityType<StateImpl, XdState>()

    var isResolved by xdBooleanProp()
}

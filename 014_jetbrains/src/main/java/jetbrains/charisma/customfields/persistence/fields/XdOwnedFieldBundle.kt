/*
 * Field bundle whose elements are owned fields. `sortedElements` wraps the base bundle's
 * ordinal-ordered child entities as a query of `XdOwnedField`.
 */
package jetbrains.charisma.customfields.persistence.fields

import jetbrains.charisma.customfields.complex.ownedEnum.OwnedFieldBundleImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.query.asQuery

class XdOwnedFieldBundle(entity: Entity) : XdFieldBundle<XdOwnedField>(entity) {
    companion object : XdLegacyEntityType<OwnedFieldBundleImpl, XdOwnedFieldBundle>()

    override val sortedElements get() = sortedChildren.asQuery(XdOwnedField)
}

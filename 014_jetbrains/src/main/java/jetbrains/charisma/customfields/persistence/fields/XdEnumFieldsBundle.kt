/*
 * Bundle entity for enum field values, whose companion ties it to EnumFieldsBundleImpl.
 */
package jetbrains.charisma.customfields.persistence.fields

import jetbrains.charisma.customfields.complex.enumeration.EnumFieldsBundleImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery

class XdEnumFieldsBundle(entity: Entity) : XdFieldBundle<XdEnumField>(entity) {
    companion object : XdLegacyEntityType<EnumFieldsBundleImpl, XdEnumFieldsBundle>()

    /**
     * Reads the inherited sortedChildren as a query of XdEnumField, keeping the order
     * sortedChildren gives.
     */
    override val sortedElements: XdQuery<XdEnumField>
        get() = sortedChildren.asQuery(XdEnumField)
}

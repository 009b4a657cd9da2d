/*
 * Declares the persisted enum field value as a localizable field, with a companion entity type
 * tied to EnumFieldImpl.
 */
package jetbrains.charisma.customfields.persistence.fields

import jetbrains.charisma.customfields.complex.enumeration.EnumFieldImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType

class XdEnumField(entity: Entity) : XdLocalizableField(entity) {
    companion object : XdLegacyEntityType<EnumFieldImpl, XdEnumField>()
}

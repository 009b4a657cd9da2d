/*
 * Persisted field with an optional link to the user who owns it. When that user is deleted, the
 * link is cleared and the field stays without an owner.
 */
package jetbrains.charisma.customfields.persistence.fields

import jetbrains.charisma.customfields.complex.ownedEnum.OwnedFieldImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.link.OnDeletePolicy

class XdOwnedField(entity: Entity) : XdField(entity) {
    companion object : XdLegacyEntityType<OwnedFieldImpl, XdOwnedField>()

    var owner by xdLink0_1(XdUser, onTargetDelete = OnDeletePolicy.CLEAR)
}

/*
 * Spring-registered UserMergeHandler that rewrites the owner of each XdOwnedField entity owned by
 * the user being merged or deleted.
 */
package jetbrains.charisma.customfields.complex.ownedField

import jetbrains.charisma.customfields.persistence.fields.XdOwnedField
import jetbrains.charisma.plugins.UserMergeHandler
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import org.springframework.stereotype.Component

@Component
class OwnedFieldUserMergeHandler : UserMergeHandler {
    override fun userMerged(from: Entity, into: Entity) {
        val target = into.toXd<XdUser>()
        // When the target is the guest user, the elements are left without an owner rather than
        // handed to the guest.
        val isGuest = target.isGuest
        val ownedFields = XdOwnedField.query(XdOwnedField::owner eq from.toXd<XdUser>()).asSequence()
        for (ownedField in ownedFields) {
            ownedField.owner = if (isGuest) null else target
        }
    }

    override fun userDeleted(deleted: Entity, successor: Entity) {
        // The successor is ignored; elements owned by the deleted user simply lose their owner.
        for (elem in XdOwnedField.query(XdOwnedField::owner eq deleted.toXd<XdUser>()).asSequence()) {
            elem.owner = null
        }
    }

    override fun priority() : Int? {
        return 10000
    }
}

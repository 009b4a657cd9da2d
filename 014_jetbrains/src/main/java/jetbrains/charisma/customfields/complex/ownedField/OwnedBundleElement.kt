/*
 * One element of an owned-field bundle, read as an XdOwnedField. It links back to its OwnedBundle
 * as the reverse of OwnedBundle.values and adds a one-way owner link to a User.
 */
package jetbrains.charisma.customfields.complex.ownedField

import jetbrains.charisma.customfields.complex.common.BundleElement
import jetbrains.charisma.customfields.persistence.fields.XdOwnedField
import jetbrains.charisma.persistence.user.User
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.youtrack.gaprest.db.helpers.bidir_from_many
import jetbrains.youtrack.gaprest.db.helpers.directed

import kotlinx.dnq.toXd

open class OwnedBundleElement : BundleElement() {
    override val xdEntity: XdOwnedField get() {
        return entity.toXd<XdOwnedField>()
    }

    override val bundle: OwnedBundle? by bidir_from_many(OwnedBundle::values)

    var owner by directed(User::class)

    /**
     * Base fields are copied first; the lambda then returns the User found for the incoming owner,
     * or null when the incoming element has no owner.
     */
    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        // copy the owner, resolved to a persisted user
        this.apply(that, OwnedBundleElement::owner) { it.owner?.let { owner -> User.find(owner) } }
    }
}

/*
 * A project-level custom field whose values come from a user bundle, with default users read
 * through the "defaultUsers" link. Changing the bundle resolves the new bundle, does nothing if it
 * is unchanged, refuses moves the stored field does not allow, then moves, flushes and queues a
 * job that checks the field's values.
 */
package jetbrains.charisma.customfields.complex.user

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.complex.common.BundleProjectCustomField
import jetbrains.charisma.customfields.persistence.XdUserProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdUsersBundle
import jetbrains.charisma.main.noopSecurityFilter
import jetbrains.charisma.persistence.customfields.Bundle
import jetbrains.charisma.persistence.customfields.userActionJobContainer
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.gap.resource.pojo.FieldException
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.helpers.directed_many
import jetbrains.youtrack.gaprest.db.util.find
import kotlinx.dnq.toXd

open class UserProjectCustomField : BundleProjectCustomField<UserBundle, User>() {

    override val xdEntity: XdUserProjectCustomField
        get() = this.entity.toXd()

    override var bundle: UserBundle? by directed(UserBundle::class)
            .resource(getProjectFieldBundleSubResource())
            .filter(noopSecurityFilter())

    override var defaultValues:Collection<User> by directed_many(User::class).by("defaultUsers")

    override fun updateBundle(bundle: Bundle<*>) {
        // The incoming bundle is first resolved to its stored entity with find() and viewed as a
        // users bundle, so the check below compares raw entities, not wrapper objects.
        val transientBundle = bundle.find().entity.toXd<XdUsersBundle>()
        val bundleEntity = transientBundle.entity
        // nothing to do if the field already uses this bundle
        if (bundleEntity == this.bundle?.entity) {
            return
        }
        // A refused move throws a FieldException on the "bundle" property with a localized
        // message, before anything is changed.
        if (!xdEntity.canMoveToBundle(transientBundle)) {
            throw FieldException("bundle", UserProjectCustomField::class.java, "cannot-move-to-selected-bundle", Localization.cantMoveToBundle())
        }
        xdEntity.moveToBundle(transientBundle)
        // The move is flushed first. The value check then runs as a separate job on behalf of the
        // logged-in user, not inside this call.
        flush()
        // The job is tagged with this field and the target bundle entity, and its description
        // names both.
        userActionJobContainer.addOrReplaceTransactionSafeSilentTransactionalJobOnBehalfOf(
                loggedInUser, Runnable { xdEntity.ensureValuesConsistency() }, "Move $entity to bundle $transientBundle", entity, bundleEntity)
    }
}

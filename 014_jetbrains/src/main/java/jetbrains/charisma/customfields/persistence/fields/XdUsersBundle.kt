package jetbrains.charisma.customfields.persistence.fields

import jetbrains.charisma.customfields.complex.user.UsersBundleImpl
import jetbrains.charisma.customfields.complex.user.XdUserCustomFieldDefaults
import jetbrains.charisma.customfields.persistence.XdUserProjectCustomField
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_N

/**
 * A bundle of users: the users listed one by one plus the members of the listed groups.
 * aggregatedUsers keeps them all together; a bundle that lists the all-users group keeps it empty
 * and is flagged with containsAllUsersGroup instead.
 */
class XdUsersBundle(entity: Entity) : XdBundle<XdUser>(entity) {
    companion object : XdLegacyEntityType<UsersBundleImpl, XdUsersBundle>()

    val groups by xdLink0_N(XdUserGroup, onTargetDelete = OnDeletePolicy.CLEAR)
    val individuals by xdLink0_N(XdUser, onTargetDelete = OnDeletePolicy.CLEAR)
    val aggregatedUsers by xdLink0_N(XdUser, onTargetDelete = OnDeletePolicy.CLEAR)
    var containsAllUsersGroup by xdBooleanProp()

    /**
     * Every user of the bundle, which is every user when the bundle holds the all-users group.
     */
    val allUsers: XdQuery<XdUser>
        get() = mpsType.getUsers(entity).asQuery(XdUser)

    /**
     * The bundle's users with the current user first and the others by full name.
     */
    fun getSortedUsers(includeBanned: Boolean = false): XdQuery<XdUser> =
            mpsType.getSortedUsers(includeBanned, entity).asQuery(XdUser)

    /**
     * The given users in the bundle's order: the current user first, the others by full name.
     */
    fun sortValues(users: XdQuery<XdUser>): XdQuery<XdUser> =
            mpsType.sortValues(users.entityIterable, entity).asQuery(XdUser)

    /**
     * Rebuilds aggregatedUsers from the individuals and the groups' members.
     */
    fun denormalyzeUsers() {
        mpsType.denormalizeUsers(entity)
    }

    /**
     * The users and groups of this bundle join bundle, the project fields and field defaults that
     * used this bundle use bundle from now on, and this bundle is deleted.
     */
    override fun mergeTo(bundle: XdBundle<*>): XdUsersBundle {
        if (bundle !is XdUsersBundle) {
            throw IllegalArgumentException("Wrong bundle type")
        }
        individuals.asIterable().forEach { bundle.individuals.add(it) }
        groups.asIterable().forEach { bundle.groups.add(it) }
        bundle.denormalyzeUsers()

        // Materialized first because the loops change the queried link
        XdUserProjectCustomField.query(XdUserProjectCustomField::bundle eq this).toList().forEach { it.bundle = bundle }
        XdUserCustomFieldDefaults.query(XdUserCustomFieldDefaults::bundle eq this).toList().forEach { it.bundle = bundle }

        delete()
        return bundle
    }
}

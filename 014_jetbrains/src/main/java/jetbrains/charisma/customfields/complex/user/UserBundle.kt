/*
 * Models a user bundle: the set of allowed values, built from individual users and user groups
 * that are stored through their own child links. `values` joins the two lists, while
 * `aggregatedUsers` reads the stored `allUsers` query instead. `updateFrom` applies the base
 * fields and then both collections. Usage queries and the update check go through the same
 * `XdUsersBundle` view of the entity.
 */
package jetbrains.charisma.customfields.complex.user

import kotlin.reflect.KProperty1
import jetbrains.charisma.persistence.customfields.Bundle
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.security.UserGroup
import jetbrains.charisma.persistent.security.childLinkGroup
import jetbrains.charisma.persistent.security.childLinkUser
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.applyCollection
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.directed_many
import jetbrains.charisma.customfields.persistence.fields.XdUsersBundle
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.toXd

class UserBundle() : Bundle<User>() {
    var individuals: Collection<User> by directed_many(User::class).resource(childLinkUser)
    var groups: Collection<UserGroup> by directed_many(UserGroup::class).resource(childLinkGroup)
    /**
     * Individuals come first, then groups, as a read-only snapshot.
     */
    val values: List<DatabaseEntity> by readOnlyDelegate(CombinedBundleValues) { individuals + groups }
    /**
     * Ignores the two lists above and wraps each raw entity from `allUsers` back into a User
     * resource.
     */
    val aggregatedUsers: List<User> by readOnlyDelegate(AggregatedUserBundleValues) {
        xdEntity.allUsers.asIterable().map { XodusDatabase.wrap(User::class.java, it.entity) }
    }

    /**
     * Re-wrapped on each access.
     */
    override val xdEntity get() = entity.toXd<XdUsersBundle>()

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        // Each incoming user is resolved with `User.find` before being applied, and the cast lets
        // `applyCollection` treat the property as a mutable collection.
        applyCollection(that, UserBundle::individuals as KProperty1<UserBundle, MutableCollection<User>>) { it.individuals.map { user -> User.find(user) } }
        // Each incoming group is passed through `UserGroup.updateNotNull` before being applied.
        applyCollection(that, UserBundle::groups as KProperty1<UserBundle, MutableCollection<UserGroup>>) { it.groups.map { group -> UserGroup.updateNotNull(group) } }
    }

    override val fieldDefaultUsages: XdQuery<XdEntity>
        get() = xdEntity.fieldDefaultUsages
    override val projectFieldUsages: XdQuery<XdEntity>
        get() = xdEntity.projectFieldUsages

    override fun canUpdate(): Boolean {
        // Editing is allowed only when the stored entity grants UPDATE.
        return xdEntity.isAccessible(Operation.UPDATE)
    }
}

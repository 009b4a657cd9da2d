/*
 * Serves a user bundle's users as a read-only sub-resource. getUsersIterable builds the base query
 * from the bundle's users and narrows it by the current request's banned and sort parameters.
 * getAll wraps each entity of that query as a User. A non-blank text query is searched only within
 * that same narrowed set, and applySecurity is run on the results.
 */
package jetbrains.charisma.customfields.complex.user

import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.charisma.service.userFilterService
import jetbrains.gap.resource.components.impl.delegate.ReadOnlySequenceWithSubResources
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.filters.gapRequest
import jetbrains.youtrack.persistent.XdUser

import kotlin.reflect.KProperty1

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence

class AggregatedUserSubResource(parent: UserBundle,
                                property: KProperty1<UserBundle, Iterable<User>>,
                                filter: ((UserBundle, Any) -> Boolean)? = null) :
        ReadOnlySequenceWithSubResources<UserBundle, User>(parent, property, filter) {

    override fun getAll(): Sequence<User> {
        return getUsersIterable().asSequence()
                .map { XodusDatabase.wrap(User::class.java, it.entity) as User }
    }

    override fun filterAll(query: String?): Sequence<User> {
        // A null or blank query defers to the base class filtering.
        if (query.isNullOrBlank()) {
            return super.filterAll(query)
        }
        // The search runs over the already narrowed query, so banned and sort also bound the
        // search results.
        val iterable = userFilterService.search(query, getUsersIterable().entityIterable)
        return applySecurity(iterable.asSequence().map { XodusDatabase.wrap(User::class.java, it) as User })
    }

    fun getUsersIterable(): XdQuery<XdUser> {
        var users = parent.xdEntity.allUsers
        // Outside a request gapRequest can be null; both parameters are then null and the bundle's
        // full user set returns unchanged.
        val request = gapRequest
        val banned = request?.getParameter("banned")
        val sort = request?.getParameter("sort")
        if (banned != null) {
            // toBoolean yields true only for "true" in any letter case, so any other value passes
            // false.
            users = UserImpl.filterBanned(users.entityIterable, banned.toBoolean()).asQuery(XdUser)
        }

        if (sort != null) {
            // Only the presence of sort matters; its value is never read and the bundle's own
            // sortValues order applies.
            users = parent.xdEntity.sortValues(users)
        }

        return users
    }
}

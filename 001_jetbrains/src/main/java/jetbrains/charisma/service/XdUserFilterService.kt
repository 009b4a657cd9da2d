/*
 * Adds to UserFilterService a prefix-tree user search with an optional XdUser predicate.
 */
package jetbrains.charisma.service

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdUser

interface XdUserFilterService : UserFilterService {
    fun searchInPrefixTree(trimmedQuery: String, filter: ((XdUser) -> Boolean)? = null): Iterable<Entity>
}

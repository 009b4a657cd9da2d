/*
 * Builds a read-only sub-resource for a user's list of saved queries by passing the parent, the
 * property and the optional filter to a sequence delegate. Each saved query in that sequence is
 * exposed as a single-value resource that can have sub-resources of its own.
 */
package jetbrains.charisma.persistence.user

import jetbrains.charisma.persistent.issueFolders.SavedQuery
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.gap.resource.components.impl.delegate.ReadOnlySequenceWithSubResources
import jetbrains.gap.resource.components.impl.delegate.singleValueWithSubResources

import kotlin.reflect.KProperty1

object UserSavedQueriesResourceFactory : ReadOnlyResourceFactory<User, List<SavedQuery>> {
    override fun getSubResourceForEntity(parent: User, property: KProperty1<User, List<SavedQuery>>, filter: ((User, Any?) -> Boolean)?): Any? {
        return object : ReadOnlySequenceWithSubResources<User, SavedQuery>(parent, property, filter) {
            override fun getElementResource(element: SavedQuery): Any {
                return singleValueWithSubResources(element)
            }
        }
    }
}

package jetbrains.charisma.customfields.complex.user

import jetbrains.charisma.persistence.user.User
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.gap.resource.components.impl.delegate.ReadOnlySequenceWithSubResources
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlin.reflect.KProperty1

/**
 * Serves UserBundle.values, the bundle's individual users followed by its groups, as a read-only
 * sequence whose elements have their own sub resources.
 */
object CombinedBundleValues : ReadOnlyResourceFactory<UserBundle, List<DatabaseEntity>> {
    override fun getSubResourceForEntity(parent: UserBundle, property: KProperty1<UserBundle, List<DatabaseEntity>>, filter: ((UserBundle, Any?) -> Boolean)?): Any =
            ReadOnlySequenceWithSubResources(parent, property, filter)
}

/**
 * Serves UserBundle.aggregatedUsers, every user of the bundle (group members included), as an
 * AggregatedUserSubResource, which can search, sort and filter banned users.
 */
object AggregatedUserBundleValues : ReadOnlyResourceFactory<UserBundle, List<User>> {
    override fun getSubResourceForEntity(parent: UserBundle, property: KProperty1<UserBundle, List<User>>, filter: ((UserBundle, Any?) -> Boolean)?): Any =
            AggregatedUserSubResource(parent, property, filter)
}

/*
 * A resource factory for a parent entity's collection of users: on each request it builds a
 * ChildLinkUserSubResource from the parent, the property and its metadata.
 */
package jetbrains.charisma.persistent.security

import jetbrains.charisma.persistence.user.User
import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlin.reflect.KMutableProperty1

open class ChildLinkUserFactory<Self : DatabaseEntity> : ResourceFactory<Self, Collection<User>> {
    override fun getSubResourceForEntity(
        parent: Self,
        property: KMutableProperty1<Self, Collection<User>>,
        meta: MetaData<Self, Collection<User>>
    ): Any {
        // The meta, parent and property values each appear twice, matching the argument order of
        // the ChildLinkUserSubResource constructor.
        return ChildLinkUserSubResource(
            meta,
            parent, property, parent,
            property,
            meta
        )
    }
}

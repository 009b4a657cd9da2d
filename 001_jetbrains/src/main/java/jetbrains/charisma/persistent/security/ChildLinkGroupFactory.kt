/*
 * A resource factory for a parent entity's collection of user groups: on each request it builds a
 * ChildLinkGroupSubResource from the parent, the property and its metadata.
 */
package jetbrains.charisma.persistent.security

import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlin.reflect.KMutableProperty1

open class ChildLinkGroupFactory<Self : DatabaseEntity> : ResourceFactory<Self, Collection<UserGroup>> {
    override fun getSubResourceForEntity(
        parent: Self,
        property: KMutableProperty1<Self, Collection<UserGroup>>,
        meta: MetaData<Self, Collection<UserGroup>>
    ): Any {
        // The meta, parent and property values each appear twice, in the order the
        // ChildLinkGroupSubResource constructor takes them.
        return ChildLinkGroupSubResource(
            meta,
            parent, property, parent,
            property,
            meta
        )
    }
}

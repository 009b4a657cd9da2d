/*
 * Manages one element of a parent's child collection as its own JSON resource. Replacing removes
 * the current element from the parent's collection and deletes it through the owning sequence
 * resource. It then applies the new value through that same resource. Access checks are delegated
 * to the owning resource and the parent's collection property.
 */
package jetbrains.gap.resource.components.impl.entity

import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType.APPLICATION_JSON

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.impl.SingleEditableValueResource
import jetbrains.gap.resource.components.impl.assertUpdateAccess
import jetbrains.gap.resource.metadata.MetaData

@Produces(APPLICATION_JSON)
open class ChildEntitySequenceElementResource<ParentType: Entity, Type: Entity>(entity: Type,
                                                                               val resource: ChildEntitySequenceResource<ParentType, Type>,
                                                                               val meta: MetaData<ParentType, MutableCollection<Type>>)
    : SingleEditableValueResource<Type>(entity) {

    override fun doSet(value: Type?): Type? {
        // The element is removed from the collection before deletion; a null value leaves the
        // element removed with nothing added.
        doGet()?.let {
            (resource.property.get(resource.parent) as MutableCollection).remove(it)
            resource.doDelete(it)
        }
        return value?.let { resource.doApply(it) }
    }

    /**
     * Uses the owning resource's check, which only acts when the element implements Secured.
     */
    override fun assertDeleteAccess() {
        resource.assertDeleteAccess(value)
    }

    override fun assertReplaceAccess() {
        assertDeleteAccess()
        assertUpdateAccess(resource.parent, resource.property)
    }
}

/*
 * Single element of a child-link collection. Replacing it first removes the current element from
 * the parent's collection, then re-adds the new value through the owning sequence's doApply, which
 * resolves it with find; a null value only removes.
 */
package jetbrains.gap.resource.components.impl.link

import javax.ws.rs.Produces

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.impl.SingleEditableValueResource
import jetbrains.gap.resource.metadata.MetaData

@Produces("application/json")
open class ChildLinkSequenceElementResource<ParentType : Entity, Type : Entity>(entity: Type, val resource: ChildLinkSequenceResource<ParentType, Type>, val meta: MetaData<ParentType, Collection<Type>>) : SingleEditableValueResource<Type>(entity) {
    override fun doSet(value: Type?): Type? {
        // The property is typed as a read-only Collection, so it is cast to mutate it in place.
        val mutableCollection = resource.property.get(resource.parent) as MutableCollection<Type>
        val entity = doGet()
        mutableCollection.remove(entity)
        return if (value != null) resource.doApply(value) else null
    }
    override fun assertDeleteAccess() {
        // Element deletion and replacement reuse the collection's update-access check.
        resource.assertUpdateAccess()
    }

    override fun assertReplaceAccess() {
        resource.assertUpdateAccess()
    }

}

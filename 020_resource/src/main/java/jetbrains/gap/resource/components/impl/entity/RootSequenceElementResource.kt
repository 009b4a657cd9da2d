package jetbrains.gap.resource.components.impl.entity

import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType.APPLICATION_JSON

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.impl.SingleEditableValueResource

/**
 * One element of a root entity sequence ("{sequence}/{id}"): read, update, replace and delete it.
 */
@Produces(APPLICATION_JSON)
open class RootSequenceElementResource<Type : Entity>(element: Type, val resource: RootEntitySequenceResource<Type>)
    : SingleEditableValueResource<Type>(element) {

    /**
     * The element is deleted; a non-null value is then created in its place through the sequence.
     */
    override fun doSet(value: Type?): Type? {
        doGet()?.let { resource.doDelete(it) }
        return value?.let { resource.doApply(it) }
    }

    override fun assertDeleteAccess() {
        resource.assertDeleteAccess(value)
    }

    /**
     * Replacing needs delete rights on this element and the right to add to the sequence.
     */
    override fun assertReplaceAccess() {
        assertDeleteAccess()
        resource.assertUpdateAccess()
    }
}

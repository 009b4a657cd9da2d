/*
 * Collection-valued link from a parent entity to children. Every incoming entity is resolved
 * through find before it goes into the parent's collection, and an unresolved one raises
 * BadRequestException. doApply appends one child, while doSet clears the collection and refills it
 * from a list. Each element is exposed as a ChildLinkSequenceElementResource, and replacing
 * requires update access on the parent property.
 */
package jetbrains.gap.resource.components.impl.link

import javax.ws.rs.BadRequestException
import javax.ws.rs.Produces

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.EditComponent
import jetbrains.gap.resource.components.SequenceReplacer
import jetbrains.gap.resource.components.impl.FilteredSequenceGetter
import jetbrains.gap.resource.metadata.MetaData

import kotlin.reflect.KClass
import kotlin.reflect.KProperty1
import kotlin.sequences.Sequence

@Produces("application/json")
abstract class ChildLinkSequenceResource<ParentType : Entity, Type : Entity>(override val parent: ParentType, override val property: KProperty1<ParentType, Collection<Type>>, override val meta: MetaData<ParentType, Collection<Type>>) : FilteredSequenceGetter<ParentType, Type>,
        SequenceReplacer<Type>,
        EditComponent<Type>,
        FindComponent<Type> {
    /**
     * Both supertypes declare baseType; this takes FilteredSequenceGetter's value.
     */
    override val baseType: KClass<out Type>
        get() = super<FilteredSequenceGetter>.baseType

    override fun doApply(entity: Type): Type {
        // The resolved entity is added, not the raw input, and it is also what gets returned.
        val found = find(entity)
        if (found != null) {
            (property.get(parent) as MutableCollection<Type>).add(found)
            return found
        } else {
            throw BadRequestException()
        }
    }

    override fun doSet(newValue: List<Type>): Sequence<Type> {
        // The local name shadows the property field and holds the parent's collection, cast for
        // mutation.
        val property = property.get(parent) as MutableCollection<Type>
        property.clear()
        property.addAll(newValue.map { find(it) ?: throw BadRequestException() })
        // The result is the filtered view of the collection, so it may differ from newValue.
        return filterAll()
    }

    override fun getElementResource(element: Type): Any {
        return ChildLinkSequenceElementResource(element, this, meta)
    }

    override fun assertUpdateAccess() {
        // Qualified so the call reaches the package-level two-argument check instead of this
        // zero-argument member.
        jetbrains.gap.resource.components.impl.assertUpdateAccess(parent, property)
    }

    override fun assertReplaceAccess() {
        assertUpdateAccess()
    }

}

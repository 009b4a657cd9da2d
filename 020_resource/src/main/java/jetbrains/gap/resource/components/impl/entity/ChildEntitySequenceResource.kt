/*
 * Manages a parent's collection of child entities as a JSON resource. A replace matches incoming
 * entities to existing ones by id: it keeps the matches, deletes the rest and creates the
 * remainder. New entities join the collection through setParent, which appends to it. The backing
 * collection must be mutable at runtime, or the casts fail.
 */
package jetbrains.gap.resource.components.impl.entity

import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType.APPLICATION_JSON

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.EditComponent
import jetbrains.gap.resource.components.SequenceReplacer
import jetbrains.gap.resource.components.impl.FilteredSequenceGetter
import jetbrains.gap.resource.components.impl.assertUpdateAccess
import jetbrains.gap.resource.metadata.MetaData

import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

@Produces(APPLICATION_JSON)
abstract class ChildEntitySequenceResource<ParentType: Entity, Type: Entity>(override val parent: ParentType,
                                                                             override val property: KProperty1<ParentType, Collection<Type>>,
                                                                             override val meta: MetaData<ParentType, Collection<Type>>)
    : FilteredSequenceGetter<ParentType, Type>, SequenceReplacer<Type>, EditComponent<Type>, ChildEntityCreator<Type>, DeleteComponent<Type> {

    override val baseType: KClass<out Type>
        get() = super<FilteredSequenceGetter>.baseType

    /**
     * Applying a single entity always creates it, which also appends it to the collection.
     */
    override fun doApply(entity: Type): Type = doCreate(entity)

    override fun doSet(newValue: List<Type>): Sequence<Type> {
        val list = property.get(parent) as MutableCollection
        // Only incoming entities that provide an id can match; for example, existing a and b with
        // incoming a, c and one without id gives the set {a, c}.
        val elementsNotToDelete = HashSet<String?>(newValue.filter { it.provides(Entity::id) }.map { it.id })
        // Iterating a copy lets doDelete change the backing collection without disturbing the
        // loop.
        list
            .toList()
            .forEach {
                val id = it.id
                if (id in elementsNotToDelete) {
                    // Removing a matched id leaves only new ids in the set, so the example ends
                    // with {c} after b is deleted.
                    elementsNotToDelete.remove(id)
                } else {
                    doDelete(it as Type)
                }
            }

        // create entities without an id and those whose id is not in the collection yet
        val result = newValue
            .filter { !it.provides(Entity::id) || it.id in elementsNotToDelete }
            .map { doCreate(it) }

        // The result is re-read from the collection rather than built from the created entities.
        return filterAll()
    }

    override fun setParent(entity: Type) {
        val list = property.get(parent) as MutableCollection
        list.add(entity)
    }

    override fun assertUpdateAccess() {
        assertUpdateAccess(parent, property)
    }

    override fun assertReplaceAccess() {
        assertUpdateAccess()
    }
}

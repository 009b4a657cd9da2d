/*
 * Keeps a directed many-link in insertion order by writing an integer ordinal onto each added
 * target and returning targets sorted by it. A counter on the source entity holds the last ordinal
 * handed out. add raises that counter and copies it onto the new element, and clear resets it to
 * 0. ordered_directed_many plugs this collection into directed_collection and derives both
 * property names.
 */
package jetbrains.charisma.main

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.SortByProperty
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.LinkDatabaseEntities
import jetbrains.youtrack.gaprest.db.XodusDatabase

import kotlin.reflect.KClass
import jetbrains.gap.resource.metadata.Delegate
import jetbrains.youtrack.gaprest.db.MpsDatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.directed_collection

open class OrderedDirectedManyCollection<Source : DatabaseEntity, Target : DatabaseEntity>
constructor(
        source: Source, name: String, type: KClass<out Target>,
        val associationOrderName: String,
        val elementOrderName: String)
    : LinkDatabaseEntities<Source, Target>(source, name, type) {

    override val iterable: Iterable<Entity>
        get() {
            // Wraps the plain link query in a sort on the element-order property, using the store
            // name of the target type.
            return QueryOperations.query(super.iterable, XodusDatabase.getName(entityType.simpleName!!),
                    SortByProperty(null, elementOrderName, true))
        }

    override fun add(element: Target): Boolean {
        val r = super.add(element)

        val unwrappedSource = unwrapSource(source)
        // A source that has never had an element added has no counter yet, so the read falls back
        // to 0.
        val associationOrdinal = PrimitiveAssociationSemantics.get(unwrappedSource,
                associationOrderName, Int::class.javaPrimitiveType, 0) ?: 0

        // Each new element is placed 256 positions after the last one handed out
        var elementOrdinal: Comparable<*>? = associationOrdinal + 256
        // Example: a counter at 512 becomes 768 and is written to the source, and the value
        // returned by that set is what gets written onto the element.
        elementOrdinal = PrimitiveAssociationSemantics.set(
                unwrappedSource, associationOrderName, elementOrdinal, Int::class.javaPrimitiveType)
        PrimitiveAssociationSemantics.set(
                unwrapTarget(element), elementOrderName, elementOrdinal, Int::class.javaPrimitiveType)
        return r
    }

    override fun clear() {
        super.clear()
        // Once cleared, the next add starts again at 256.
        PrimitiveAssociationSemantics.set(unwrapSource(source), associationOrderName, 0, Int::class.javaPrimitiveType)
    }
}

fun <Self : MpsDatabaseEntity, Target : MpsDatabaseEntity> Self.ordered_directed_many(
	clazz: KClass<Target>
): Delegate<Self, Collection<Target>> {
	return directed_collection(
		clazz,
		{ thiz: Self, role: String, other: KClass<out Target> ->

			val associationOrderName = "_int_association_order_" + XodusDatabase.getName(thiz.mpsClass!!.javaClass) + "_" + role
			// Both names join the source's store class name with the role, so each relation on
			// each entity type gets its own counter and its own sort property.
			val elementOrderName = "_int_element_order_" + XodusDatabase.getName(thiz.mpsClass!!.javaClass) + "_" + role

			OrderedDirectedManyCollection(thiz, role, other, associationOrderName, elementOrderName)
		}
	)
}

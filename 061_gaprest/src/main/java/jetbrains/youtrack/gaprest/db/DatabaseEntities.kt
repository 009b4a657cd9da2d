package jetbrains.youtrack.gaprest.db

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics
import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.QueryEngine
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlin.reflect.KClass

/**
 * A live collection of database entities over stored entities (iterable): reading wraps each
 * stored entity into entityType, and changing it changes the stored links (add, remove, clear).
 */
interface DatabaseEntities<T : DatabaseEntity> : MutableCollection<T> {
    val entityType: KClass<out T>

    /**
     * The stored entities, read anew on each access.
     */
    val iterable: Iterable<Entity>

    val queryEngine: QueryEngine
        get() = DnqUtils.getTransientStore().queryEngine

    override val size: Int
        get() = QueryOperations.getSize(iterable)

    override fun contains(element: T): Boolean = QueryOperations.contains(iterable, unwrapTarget(element))

    override fun containsAll(elements: Collection<T>): Boolean = elements.all { contains(it) }

    override fun isEmpty(): Boolean = QueryOperations.isEmpty(iterable)

    /**
     * Removing through the iterator removes the current element from the collection.
     */
    override fun iterator(): MutableIterator<T> {
        val entities = iterable.iterator()
        return object : MutableIterator<T> {
            private var current: T? = null

            override fun hasNext(): Boolean = entities.hasNext()

            override fun next(): T = wrapTarget(entityType, entities.next()).also { current = it }

            override fun remove() {
                this@DatabaseEntities.remove(current ?: throw IllegalStateException("next() was not called"))
                current = null
            }
        }
    }

    /**
     * Every element is added, even after one that changed nothing.
     */
    override fun addAll(elements: Collection<T>): Boolean = elements.fold(false) { changed, it -> add(it) || changed }

    override fun removeAll(elements: Collection<T>): Boolean = elements.fold(false) { changed, it -> remove(it) || changed }

    override fun retainAll(elements: Collection<T>): Boolean {
        val keep = elements.map { unwrapTarget(it) }.toSet()
        return toList().filter { unwrapTarget(it) !in keep }.fold(false) { changed, it -> remove(it) || changed }
    }

    fun unwrapSource(source: DatabaseEntity): Entity = source.entity

    fun unwrapTarget(target: DatabaseEntity): Entity = target.entity

    fun wrapTarget(type: KClass<out T>, entity: Entity): T = XodusDatabase.wrap(type, entity)
}

/**
 * The targets of the directed to-many link name of source.
 */
open class LinkDatabaseEntities<Source : DatabaseEntity, Target : DatabaseEntity>(val source: DatabaseEntity,
                                                                                  val name: String,
                                                                                  type: KClass<*>) : DatabaseEntities<Target> {
    @Suppress("UNCHECKED_CAST")
    override val entityType: KClass<out Target> = type as KClass<out Target>

    override val iterable: Iterable<Entity>
        get() = AssociationSemantics.getToMany(unwrapSource(source), name)

    override fun add(element: Target): Boolean {
        val added = !contains(element)
        link(unwrapSource(source), unwrapTarget(element))
        return added
    }

    override fun remove(element: Target): Boolean {
        val removed = contains(element)
        unlink(unwrapSource(source), unwrapTarget(element))
        return removed
    }

    override fun clear() {
        unlinkAll(unwrapSource(source))
    }

    protected open fun link(source: Entity, target: Entity) = DirectedAssociationSemantics.createToMany(source, name, target)

    protected open fun unlink(source: Entity, target: Entity) = DirectedAssociationSemantics.removeToMany(source, name, target)

    protected open fun unlinkAll(source: Entity) = DirectedAssociationSemantics.clearToMany(source, name)
}

/**
 * The "many" side of an undirected one-to-many link: source is the one, name its link to the many,
 * oppositeName the link of each of the many back to source.
 */
open class LinkDatabaseEntitiesBidirectional<Source : DatabaseEntity, Target : DatabaseEntity>(source: DatabaseEntity,
                                                                                               name: String,
                                                                                               val oppositeName: String,
                                                                                               type: KClass<*>)
    : LinkDatabaseEntities<Source, Target>(source, name, type) {
    override fun link(source: Entity, target: Entity) = UndirectedAssociationSemantics.createOneToMany(source, name, oppositeName, target)

    override fun unlink(source: Entity, target: Entity) = UndirectedAssociationSemantics.removeOneToMany(source, name, oppositeName, target)

    override fun unlinkAll(source: Entity) = UndirectedAssociationSemantics.clearOneToMany(source, name, oppositeName)
}

/**
 * One side of an undirected many-to-many link: name is the link of source, oppositeName the link
 * of each target back.
 */
open class LinkDatabaseEntitiesManyToMany<Source : DatabaseEntity, Target : DatabaseEntity>(source: DatabaseEntity,
                                                                                            name: String,
                                                                                            val oppositeName: String,
                                                                                            type: KClass<*>)
    : LinkDatabaseEntities<Source, Target>(source, name, type) {
    override fun link(source: Entity, target: Entity) = UndirectedAssociationSemantics.createManyToMany(source, name, oppositeName, target)

    override fun unlink(source: Entity, target: Entity) = UndirectedAssociationSemantics.removeManyToMany(source, name, oppositeName, target)

    override fun unlinkAll(source: Entity) = UndirectedAssociationSemantics.clearManyToMany(source, name, oppositeName)
}

/**
 * The children of source (an aggregation): name is the link of the parent to its children,
 * oppositeName the link of each child to its parent.
 */
open class ChildDatabaseEntities<Source : DatabaseEntity, Target : DatabaseEntity>(source: DatabaseEntity,
                                                                                   name: String,
                                                                                   val oppositeName: String,
                                                                                   type: KClass<*>)
    : LinkDatabaseEntities<Source, Target>(source, name, type) {
    override fun link(source: Entity, target: Entity) = AggregationAssociationSemantics.createOneToMany(source, name, oppositeName, target)

    override fun unlink(source: Entity, target: Entity) = AggregationAssociationSemantics.removeOneToMany(source, name, oppositeName, target)

    override fun unlinkAll(source: Entity) = AggregationAssociationSemantics.clearOneToMany(source, name)
}

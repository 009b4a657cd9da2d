// Stand-in for the Xodus-DNQ Kotlin library (kotlinx.dnq, not served by any reachable registry), written from the project's callers.
@file:JvmName("XdQueryKt")

package kotlinx.dnq.query

import com.jetbrains.teamsys.dnq.database.TransientEntityIterable
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import jetbrains.exodus.entitystore.iterate.ExcludeNullIterableDecorator
import jetbrains.exodus.query.NodeBase
import jetbrains.exodus.query.QueryEngine
import jetbrains.exodus.query.SortByLinkProperty
import jetbrains.exodus.query.SortByProperty
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import kotlinx.dnq.link.XdLink
import kotlinx.dnq.toXd
import kotlinx.dnq.util.getDBName
import kotlin.reflect.KProperty1

/**
 * A query over entities of one type: an iterable of the store's entities that the operations
 * below refine with the store's query engine, read as entity class instances.
 */
interface XdQuery<out T : XdEntity> {
    val entityType: XdEntityType<@UnsafeVariance T>
    val entityIterable: Iterable<Entity>
}

class XdQueryImpl<out T : XdEntity>(
        override val entityIterable: Iterable<Entity>,
        override val entityType: XdEntityType<@UnsafeVariance T>
) : XdQuery<T>

/** The entities a to-many link holds: a query that also adds and removes. */
abstract class XdMutableQuery<T : XdEntity>(override val entityType: XdEntityType<T>) : XdQuery<T> {
    abstract fun add(entity: T)

    abstract fun remove(entity: T)

    abstract fun clear()

    operator fun plusAssign(entity: T) = add(entity)

    operator fun minusAssign(entity: T) = remove(entity)
}

infix fun <T : XdEntity> XdMutableQuery<T>.addAll(entities: Sequence<T>) = entities.toList().forEach { add(it) }

infix fun <T : XdEntity> XdMutableQuery<T>.addAll(entities: Iterable<T>) = entities.toList().forEach { add(it) }

@JvmName("addAllOfQuery")
infix fun <T : XdEntity> XdMutableQuery<T>.addAll(entities: XdQuery<T>) = addAll(entities.toList())

fun <T : XdEntity> XdMutableQuery<T>.removeAll(entities: Sequence<T>) = entities.toList().forEach { remove(it) }

fun <T : XdEntity> XdMutableQuery<T>.removeAll(entities: Iterable<T>) = entities.toList().forEach { remove(it) }

@JvmName("removeAllOfQuery")
fun <T : XdEntity> XdMutableQuery<T>.removeAll(entities: XdQuery<T>) = removeAll(entities.toList())

/** The store entities of the query (the same as its member, for callers that import it). */
@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
val XdQuery<*>.entityIterable: Iterable<Entity>
    @JvmName("entityIterableOf") get() = this.entityIterable

internal val XdQuery<*>.queryEngine: QueryEngine get() = entityType.entityStore.queryEngine

// ---- making queries

/** The store entities as a query of the type. */
fun <T : XdEntity> Iterable<Entity>?.asQuery(entityType: XdEntityType<T>): XdQuery<T> =
        if (this == null) entityType.emptyQuery() else XdQueryImpl(this, entityType)

/** A query with no entities. */
fun <T : XdEntity> XdEntityType<T>.emptyQuery(): XdQuery<T> = XdQueryImpl(QueryOperations.empty(entityType), this)

@JvmName("emptyQueryOf")
fun <T : XdEntity> emptyQuery(entityType: XdEntityType<T>): XdQuery<T> = entityType.emptyQuery()

/** The entities matching the query tree (a condition, or a sort). */
fun <T : XdEntity> XdQuery<T>.query(node: NodeBase): XdQuery<T> =
        XdQueryImpl(queryEngine.query(entityIterable, entityType.entityType, node), entityType)

fun <T : XdEntity> XdEntityType<T>.query(node: NodeBase): XdQuery<T> = all().query(node)

@JvmName("queryOf")
fun <T : XdEntity> query(source: XdQuery<T>, node: NodeBase): XdQuery<T> = source.query(node)

@JvmName("queryAllOf")
fun <T : XdEntity> query(entityType: XdEntityType<T>, node: NodeBase): XdQuery<T> = entityType.query(node)

/**
 * The entities the condition holds for. The condition reads the properties of its argument and
 * compares them with eq, ne, lt, gt, le, ge (combined with and, or, not); a Boolean property read
 * alone means "is true".
 */
fun <T : XdEntity> XdQuery<T>.filter(clause: FilteringContext.(T) -> Any?): XdQuery<T> =
        query(FilteringContext.build(entityType, clause))

fun <T : XdEntity> XdEntityType<T>.filter(clause: FilteringContext.(T) -> Any?): XdQuery<T> = all().filter(clause)

fun <T : XdEntity, S : T> XdQuery<T>.filterIsInstance(entityType: XdEntityType<S>): XdQuery<S> =
        XdQueryImpl(queryEngine.intersect(entityIterable, entityType.all().entityIterable), entityType)

fun <T : XdEntity, S : T> XdQuery<T>.filterIsNotInstance(entityType: XdEntityType<S>): XdQuery<T> =
        XdQueryImpl(queryEngine.exclude(entityIterable, entityType.all().entityIterable), this.entityType)

inline fun <T : XdEntity, reified S : T> XdQuery<T>.filterIsInstance(): XdQuery<S> =
        filterIsInstance(XdModel.getOrThrow(S::class.java))

inline fun <T : XdEntity, reified S : T> XdQuery<T>.filterIsNotInstance(): XdQuery<T> =
        filterIsNotInstance(XdModel.getOrThrow(S::class.java))

// ---- sorting

fun <T : XdEntity> XdQuery<T>.sortedBy(property: KProperty1<out T, *>, asc: Boolean = true): XdQuery<T> =
        query(SortByProperty(null, property.getDBName(), asc))

/** Sorted by a property of the entity each one links to. */
fun <T : XdEntity, S : XdEntity> XdQuery<T>.sortedBy(linkProperty: KProperty1<out T, S?>, property: KProperty1<S, *>, asc: Boolean = true): XdQuery<T> {
    val link = XdModel.delegateOf(linkProperty) as? XdLink<*, *, *>
            ?: throw IllegalArgumentException("${linkProperty.name} is not a link")
    return query(SortByLinkProperty(null, link.targetType.entityType, property.getDBName(), linkProperty.getDBName(), asc))
}

// ---- set operations

infix fun <T : XdEntity> XdQuery<T>.union(that: XdQuery<T>): XdQuery<T> =
        XdQueryImpl(queryEngine.union(entityIterable, that.entityIterable), entityType)

infix fun <T : XdEntity> XdQuery<T>.intersect(that: XdQuery<T>): XdQuery<T> =
        XdQueryImpl(queryEngine.intersect(entityIterable, that.entityIterable), entityType)

infix fun <T : XdEntity> XdQuery<T>.exclude(that: XdQuery<T>): XdQuery<T> =
        XdQueryImpl(queryEngine.exclude(entityIterable, that.entityIterable), entityType)

/** The query without the entity. */
infix fun <T : XdEntity> XdQuery<T>.exclude(entity: T): XdQuery<T> =
        XdQueryImpl(queryEngine.exclude(entityIterable, listOf(entity.entity)), entityType)

/** Both queries one after the other (duplicates kept). */
operator fun <T : XdEntity> XdQuery<T>.plus(that: XdQuery<T>): XdQuery<T> =
        XdQueryImpl(queryEngine.concat(entityIterable, that.entityIterable), entityType)

// ---- following links

/** The distinct entities the to-one link of each entity points to. */
fun <T : XdEntity, S : XdEntity> XdQuery<T>.mapDistinct(property: KProperty1<out T, S?>): XdQuery<S> {
    @Suppress("UNCHECKED_CAST")
    val link = XdModel.delegateOf(property) as? XdLink<*, S, *>
            ?: throw IllegalArgumentException("${property.name} is not a link")
    return mapDistinct(property.getDBName(), link.targetType)
}

fun <T : XdEntity, S : XdEntity> XdQuery<T>.mapDistinct(property: KProperty1<out T, S?>, entityType: XdEntityType<S>): XdQuery<S> =
        mapDistinct(property.getDBName(), entityType)

fun <T : XdEntity, S : XdEntity> XdQuery<T>.mapDistinct(linkName: String, entityType: XdEntityType<S>): XdQuery<S> =
        XdQueryImpl(queryEngine.selectDistinct(entityIterable, linkName).withoutNulls(), entityType)

/** The distinct entities the to-many link of the entities hold. */
fun <T : XdEntity, S : XdEntity> XdQuery<T>.flatMapDistinct(property: KProperty1<out T, XdQuery<S>>): XdQuery<S> {
    @Suppress("UNCHECKED_CAST")
    val link = XdModel.delegateOf(property) as? XdLink<*, S, *>
            ?: throw IllegalArgumentException("${property.name} is not a link")
    return flatMapDistinct(property.getDBName(), link.targetType)
}

fun <T : XdEntity, S : XdEntity> XdQuery<T>.flatMapDistinct(linkName: String, entityType: XdEntityType<S>): XdQuery<S> =
        XdQueryImpl(queryEngine.selectManyDistinct(entityIterable, linkName).withoutNulls(), entityType)

/**
 * The store's distinct selections hold a null for the entities whose link is empty: a query of
 * entities leaves it out (in the store where the selection is a store iterable).
 */
private fun Iterable<Entity>.withoutNulls(): Iterable<Entity> {
    // (an iterable the engine made in memory, the empty one among them, belongs to no store)
    fun EntityIterableBase.inStore() = runCatching { store }.isSuccess
    val source = (this as? TransientEntityIterable)?.takeIf { it.isPersistent }?.source?.takeIf { it.inStore() }
    return when {
        source != null -> (this as TransientEntityIterable).session.createPersistentEntityIterableWrapper(ExcludeNullIterableDecorator(source.transaction, source))
        this is EntityIterableBase && this !is TransientEntityIterable && inStore() -> ExcludeNullIterableDecorator(transaction, this)
        else -> filterNotNull()
    }
}

// ---- paging

fun <T : XdEntity> XdQuery<T>.take(n: Int): XdQuery<T> = XdQueryImpl(QueryOperations.take<Entity, Any>(entityIterable, n), entityType)

fun <T : XdEntity> XdQuery<T>.drop(n: Int): XdQuery<T> = XdQueryImpl(QueryOperations.skip(entityIterable, n), entityType)

fun <T : XdEntity> XdQuery<T>.distinct(): XdQuery<T> = XdQueryImpl(QueryOperations.distinct(entityIterable), entityType)

// ---- reading

fun <T : XdEntity> XdQuery<T>?.asSequence(): Sequence<T> = this?.entityIterable?.asSequence()?.map { it.toXd<T>() } ?: emptySequence()

fun <T : XdEntity> XdQuery<T>?.asIterable(): Iterable<T> = Iterable { iterator() }

operator fun <T : XdEntity> XdQuery<T>?.iterator(): Iterator<T> = asSequence().iterator()

fun <T : XdEntity> XdQuery<T>?.toList(): List<T> = asSequence().toList()

fun <T : XdEntity> XdQuery<T>?.toSet(): Set<T> = asSequence().toSet()

fun <T : XdEntity> XdQuery<T>?.firstOrNull(): T? = this?.let { QueryOperations.getFirst(it.entityIterable)?.toXd() }

fun <T : XdEntity> XdQuery<T>.firstOrNull(node: NodeBase): T? = query(node).firstOrNull()

fun <T : XdEntity> XdQuery<T>?.first(): T = firstOrNull() ?: throw NoSuchElementException("Query is empty")

fun <T : XdEntity> XdQuery<T>.first(node: NodeBase): T = query(node).first()

val <T : XdEntity> XdQuery<T>?.first: T
    @JvmName("firstProperty") get() = first()

fun <T : XdEntity> XdQuery<T>.singleOrNull(): T? {
    val iterator = entityIterable.iterator()
    if (!iterator.hasNext()) return null
    val first = iterator.next()
    return if (iterator.hasNext()) null else first.toXd()
}

fun <T : XdEntity> XdQuery<T>.single(): T {
    val iterator = entityIterable.iterator()
    if (!iterator.hasNext()) throw NoSuchElementException("Query of ${entityType.entityType} is empty")
    val first = iterator.next()
    if (iterator.hasNext()) throw IllegalArgumentException("Query of ${entityType.entityType} has more than one element")
    return first.toXd()
}

fun XdQuery<*>?.isEmpty(): Boolean = this == null || QueryOperations.isEmpty(entityIterable)

fun XdQuery<*>?.isNotEmpty(): Boolean = !isEmpty()

val XdQuery<*>?.isEmpty: Boolean
    @JvmName("isEmptyProperty") get() = isEmpty()

val XdQuery<*>?.isNotEmpty: Boolean
    @JvmName("isNotEmptyProperty") get() = !isEmpty()

fun XdQuery<*>?.any(): Boolean = !isEmpty()

fun <T : XdEntity> XdQuery<T>.any(node: NodeBase): Boolean = query(node).any()

fun XdQuery<*>?.none(): Boolean = isEmpty()

fun <T : XdEntity> XdQuery<T>.none(node: NodeBase): Boolean = query(node).none()

/** The exact number of entities. */
fun XdQuery<*>?.size(): Int = if (this == null) 0 else QueryOperations.getSize(entityIterable)

val XdQuery<*>?.size: Int
    @JvmName("sizeProperty") get() = size()

/** The number of entities, estimated where an exact count is costly. */
fun XdQuery<*>?.roughSize(): Int = if (this == null) 0 else QueryOperations.roughSize(entityIterable).toInt()

val XdQuery<*>?.roughSize: Int
    @JvmName("roughSizeProperty") get() = roughSize()

operator fun <T : XdEntity> XdQuery<T>?.contains(entity: T?): Boolean =
        this != null && entity != null && QueryOperations.contains(entityIterable, entity.entity)

fun <T : XdEntity> XdQuery<T>.indexOf(entity: T?): Int =
        if (entity == null) -1 else QueryOperations.indexOf(entityIterable, entity.entity)

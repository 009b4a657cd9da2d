// Stand-in for the Xodus-DNQ Kotlin library (kotlinx.dnq, not served by any reachable registry), written from the project's callers.
@file:JvmName("XdNodesKt")

package kotlinx.dnq.query

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.exodus.query.And
import jetbrains.exodus.query.LinkEqual
import jetbrains.exodus.query.LinksEqualDecorator
import jetbrains.exodus.query.NodeBase
import jetbrains.exodus.query.Or
import jetbrains.exodus.query.PropertyEqual
import jetbrains.exodus.query.PropertyRange
import jetbrains.exodus.query.PropertyStartsWith
import jetbrains.exodus.query.UnaryNot
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel
import kotlinx.dnq.XdPropertyDelegate
import kotlinx.dnq.XdSimpleProperty
import kotlinx.dnq.link.XdLink
import kotlin.reflect.KProperty1

// ---- building query trees from property references

internal fun equalNode(delegate: XdPropertyDelegate<*, *>?, name: String, value: Any?): NodeBase {
    if (delegate is XdLink<*, *, *> || (delegate == null && value is XdEntity)) {
        return LinkEqual(name, (value as XdEntity?)?.entity)
    }
    if (delegate is XdSimpleProperty<*, *> && delegate.valueClass == java.lang.Boolean::class.java) {
        // an unset Boolean property reads as false
        return if (value == true) PropertyEqual(name, true) else UnaryNot(PropertyEqual(name, true))
    }
    val stored = delegate?.toStored(value) ?: value as Comparable<*>?
    return PropertyEqual(name, stored)
}

@Suppress("UNCHECKED_CAST")
internal fun rangeNode(delegate: XdPropertyDelegate<*, *>?, name: String, min: Any?, max: Any?, value: Any, strictMin: Boolean, strictMax: Boolean): NodeBase {
    val stored = (delegate?.toStored(value) ?: value) as Comparable<Any>
    val clazz = stored.javaClass as Class<Comparable<Any>>
    val low: Comparable<Any> = when {
        min == null -> if ((stored as Any) is String) ("" as Any) as Comparable<Any> else PrimitiveAssociationSemantics.negativeInfinity(clazz)
        strictMin -> PrimitiveAssociationSemantics.nextGreater(stored, clazz)
        else -> stored
    }
    val high: Comparable<Any> = when {
        max == null -> if ((stored as Any) is String) ("\uFFFF" as Any) as Comparable<Any> else PrimitiveAssociationSemantics.positiveInfinity(clazz)
        strictMax -> PrimitiveAssociationSemantics.previousLess(stored, clazz)
        else -> stored
    }
    return PropertyRange(name, low, high)
}

private fun KProperty1<*, *>.delegate(): XdPropertyDelegate<*, *>? = XdModel.delegateOf(this)

private fun KProperty1<*, *>.dbName(delegate: XdPropertyDelegate<*, *>?): String =
        delegate?.dbPropertyName ?: name

infix fun <R : XdEntity, T> KProperty1<R, T>.eq(value: T): NodeBase {
    val d = delegate()
    return equalNode(d, dbName(d), value)
}

infix fun <R : XdEntity, T> KProperty1<R, T>.ne(value: T): NodeBase = UnaryNot(this eq value)

infix fun <R : XdEntity, T : Comparable<T>> KProperty1<R, T?>.lt(value: T): NodeBase {
    val d = delegate()
    return rangeNode(d, dbName(d), null, value, value, false, true)
}

infix fun <R : XdEntity, T : Comparable<T>> KProperty1<R, T?>.le(value: T): NodeBase {
    val d = delegate()
    return rangeNode(d, dbName(d), null, value, value, false, false)
}

infix fun <R : XdEntity, T : Comparable<T>> KProperty1<R, T?>.gt(value: T): NodeBase {
    val d = delegate()
    return rangeNode(d, dbName(d), value, null, value, true, false)
}

infix fun <R : XdEntity, T : Comparable<T>> KProperty1<R, T?>.ge(value: T): NodeBase {
    val d = delegate()
    return rangeNode(d, dbName(d), value, null, value, false, false)
}

/** The values in the range (ends included). */
fun <R : XdEntity, T : Comparable<T>> ClosedRange<T>.contains(property: KProperty1<R, T?>): NodeBase {
    val d = property.delegate()
    val name = property.dbName(d)
    @Suppress("UNCHECKED_CAST")
    return PropertyRange(name, (d?.toStored(start) ?: start) as Comparable<*>, (d?.toStored(endInclusive) ?: endInclusive) as Comparable<*>)
}

infix fun <R : XdEntity> KProperty1<R, String?>.startsWith(value: String?): NodeBase =
        PropertyStartsWith(dbName(delegate()), value ?: "")

/** The entities whose to-many link holds the entity. */
infix fun <R : XdEntity, T : XdEntity> KProperty1<R, XdQuery<T>>.contains(entity: T?): NodeBase =
        LinkEqual(dbName(delegate()), entity?.entity)

/** The entities whose to-many link holds an entity that matches the condition. */
@JvmName("matchesMany")
infix fun <R : XdEntity, T : XdEntity> KProperty1<R, XdQuery<T>>.matches(node: NodeBase): NodeBase = linkMatches(this, node)

/** The entities whose to-one link points to an entity that matches the condition. */
infix fun <R : XdEntity, T : XdEntity> KProperty1<R, T?>.matches(node: NodeBase): NodeBase = linkMatches(this, node)

private fun linkMatches(property: KProperty1<*, *>, node: NodeBase): NodeBase {
    val d = property.delegate() as? XdLink<*, *, *> ?: throw IllegalArgumentException("${property.name} is not a link")
    return LinksEqualDecorator(property.dbName(d), node, d.targetType.entityType)
}

/** The same conditions in function form. */
@JvmName("eqOf")
fun <R : XdEntity, T> eq(property: KProperty1<R, T>, value: T): NodeBase = property eq value

@JvmName("neOf")
fun <R : XdEntity, T> ne(property: KProperty1<R, T>, value: T): NodeBase = property ne value

@JvmName("containsOf")
fun <R : XdEntity, T : XdEntity> contains(property: KProperty1<R, XdQuery<T>>, entity: T?): NodeBase = property contains entity

/** A condition on the property of the given database name. */
infix fun String.eq(value: Any?): NodeBase = equalNode(null, this, value)

infix fun String.ne(value: Any?): NodeBase = UnaryNot(equalNode(null, this, value))

// ---- combining

infix fun NodeBase.and(that: NodeBase): NodeBase = And.and(this, that)

infix fun NodeBase.or(that: NodeBase): NodeBase = Or.or(this, that)

fun not(node: NodeBase): NodeBase = UnaryNot(node)

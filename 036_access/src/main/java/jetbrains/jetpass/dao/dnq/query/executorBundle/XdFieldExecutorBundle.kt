package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.gap.filter.query.context.execute.FieldExecutor
import jetbrains.gap.filter.query.context.execute.ValuePattern
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery

/**
 * Fields of the search language for the entities of one type (a Spring bean): `name: value`
 * fields ([query]) and `has: name` fields ([queryHas]), each giving the matching entities.
 * Plugins add their own fields to the types of the service this way.
 */
abstract class XdFieldExecutorBundle<T : XdEntity>(val entityType: XdEntityType<T>) {

    /** A `name: value` field. */
    class QueryField<T : XdEntity>(val name: String, val description: String, val executor: FieldExecutor<*, XdQuery<T>>)

    /** A `has: name` field. */
    class HasField<T : XdEntity>(val name: String, val description: String, val executor: () -> XdQuery<T>)

    private val queryFields = LinkedHashMap<String, QueryField<T>>()
    private val hasFields = LinkedHashMap<String, HasField<T>>()

    /** The `name: value` fields, by lower case name. */
    val fields: Map<String, QueryField<T>> get() = queryFields

    /** The `has: name` fields, by lower case name. */
    val hasFieldsByName: Map<String, HasField<T>> get() = hasFields

    /**
     * Adds the field `name: value`: the values [pattern] matches give the entities [executor]
     * finds. A hidden field is not suggested.
     */
    protected fun <V> query(name: String, pattern: ValuePattern<V>, description: String, hidden: Boolean = false, executor: (V) -> XdQuery<T>) {
        queryFields[name.toLowerCase()] = QueryField(name, description, FieldExecutor(pattern, hidden, executor))
    }

    /** Adds the field `has: name`, which gives the entities [executor] finds. */
    protected fun queryHas(name: String, description: String, executor: () -> XdQuery<T>) {
        hasFields[name.toLowerCase()] = HasField(name, description, executor)
    }

    /** The entities of `name: value`; null if the bundle has no such field or the value does not match. */
    fun execute(name: String, value: String): XdQuery<T>? = queryFields[name.toLowerCase()]?.executor?.execute(value)

    /** The entities of `has: name`; null if the bundle has no such field. */
    fun executeHas(name: String): XdQuery<T>? = hasFields[name.toLowerCase()]?.executor?.invoke()
}

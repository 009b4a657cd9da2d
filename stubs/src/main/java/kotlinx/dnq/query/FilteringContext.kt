// Stand-in for the Xodus-DNQ Kotlin library (kotlinx.dnq, not served by any reachable registry), written from the project's callers.
package kotlinx.dnq.query

import jetbrains.exodus.query.And
import jetbrains.exodus.query.GetAll
import jetbrains.exodus.query.LinksEqualDecorator
import jetbrains.exodus.query.Minus
import jetbrains.exodus.query.NodeBase
import jetbrains.exodus.query.Or
import jetbrains.exodus.query.PropertyEqual
import jetbrains.exodus.query.UnaryNot
import kotlinx.dnq.TemplateEntityHandler
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import kotlinx.dnq.XdPropertyDelegate
import kotlinx.dnq.XdSimpleProperty
import kotlinx.dnq.link.XdLink

/**
 * The receiver of a filter condition. The condition gets a template of the entity whose property
 * reads are recorded here; eq, ne, lt, gt, le, ge turn the last read into a query tree node.
 */
class FilteringContext internal constructor() {
    private var lastPath: List<XdLink<*, *, *>>? = null
    private var lastDelegate: XdPropertyDelegate<*, *>? = null

    internal fun recordAccess(path: List<XdLink<*, *, *>>, delegate: XdPropertyDelegate<*, *>) {
        lastPath = path
        lastDelegate = delegate
    }

    private fun <N> take(build: (XdPropertyDelegate<*, *>) -> N): Pair<List<XdLink<*, *, *>>, N> {
        val delegate = lastDelegate ?: throw IllegalStateException("A filter condition must compare a property of the entity")
        val path = lastPath ?: emptyList()
        lastDelegate = null
        lastPath = null
        return path to build(delegate)
    }

    /**
     * Wraps the node so that it applies to the entity reached through the links. The query engine instantiates the
     * node under a link on its own, where a lone negation can't stand: it becomes "all but the negated condition".
     */
    private fun onPath(path: List<XdLink<*, *, *>>, node: NodeBase): NodeBase =
            path.foldRight(node) { link, inner ->
                val decorated = if (inner is UnaryNot) Minus(GetAll(), inner.child) else inner
                LinksEqualDecorator(link.dbName, decorated, link.targetType.entityType)
            }

    private fun condition(build: (XdPropertyDelegate<*, *>) -> NodeBase): NodeBase {
        val (path, node) = take(build)
        return onPath(path, node)
    }

    infix fun <V> V.eq(value: V?): NodeBase = condition { equalNode(it, it.dbName, value) }

    infix fun <V> V.ne(value: V?): NodeBase = condition { UnaryNot(equalNode(it, it.dbName, value)) }

    @JvmName("eqOf")
    fun <V> eq(property: V, value: V?): NodeBase = property eq value

    @JvmName("neOf")
    fun <V> ne(property: V, value: V?): NodeBase = property ne value

    infix fun <V : Comparable<V>> V?.lt(value: V): NodeBase = condition { rangeNode(it, it.dbName, null, value, value, false, true) }

    infix fun <V : Comparable<V>> V?.le(value: V): NodeBase = condition { rangeNode(it, it.dbName, null, value, value, false, false) }

    infix fun <V : Comparable<V>> V?.gt(value: V): NodeBase = condition { rangeNode(it, it.dbName, value, null, value, true, false) }

    infix fun <V : Comparable<V>> V?.ge(value: V): NodeBase = condition { rangeNode(it, it.dbName, value, null, value, false, false) }

    infix fun NodeBase.and(that: NodeBase): NodeBase = And.and(this, that)

    infix fun NodeBase.or(that: NodeBase): NodeBase = Or.or(this, that)

    fun not(node: NodeBase): NodeBase = UnaryNot(node)

    /** A Boolean property read alone: the template reads false, so false means "is true", true means "is not true". */
    private fun booleanCondition(result: Boolean): NodeBase = condition {
        if (it !is XdSimpleProperty<*, *> || it.valueClass != java.lang.Boolean::class.java) {
            throw IllegalStateException("A filter condition must compare a property of the entity")
        }
        val isTrue = PropertyEqual(it.dbName, true)
        if (result) UnaryNot(isTrue) else isTrue
    }

    companion object {
        internal fun <T : XdEntity> build(entityType: XdEntityType<T>, clause: FilteringContext.(T) -> Any?): NodeBase {
            val context = FilteringContext()
            val template = XdModel.newTemplate(entityType.entityClass, TemplateEntityHandler(entityType.entityType, context, emptyList()))
            return when (val result = context.clause(template)) {
                is NodeBase -> result
                is Boolean -> context.booleanCondition(result)
                else -> throw IllegalStateException("A filter condition must give a query condition, not $result")
            }
        }
    }
}

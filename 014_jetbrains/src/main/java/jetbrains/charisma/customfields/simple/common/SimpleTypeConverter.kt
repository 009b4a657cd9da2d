/*
 * Base for converters that move a simple field's value to a new prototype. Subclasses map one
 * value through getNewValue, while this class picks the issues and wraps the result.
 */
package jetbrains.charisma.customfields.simple.common

import jetbrains.charisma.customfields.common.ChangingPrototypeCustomFieldConverter
import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype
import jetbrains.exodus.query.PropertyNotNull
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.query

abstract class SimpleTypeConverter : ChangingPrototypeCustomFieldConverter() {

    /**
     * Only the first value counts, and an empty input or a null conversion gives an empty list;
     * for example, [x] gives [getNewValue(x)].
     */
    override fun getNewValues(values: Iterable<Any>): Iterable<Any> {
        val value = values.firstOrNull()
        if (value != null) {
            val newValue = getNewValue(value)
            return if (newValue != null) listOf(newValue) else emptyList()
        }
        return emptyList()
    }

    override fun getIssues(prototype: XdAbstractCustomFieldPrototype): XdQuery<XdIssue> {
        // Selects each issue whose property named by the prototype's id is set.
        return XdIssue.query(PropertyNotNull(prototype.id))
    }

    protected abstract fun getNewValue(value: Any): Any?
}

/*
 * Gives IFieldValue implementers defaults: the value counts as primary, fits every context, can be
 * intersected, and has no stored value and no range-end name.
 */
package jetbrains.charisma.parser.filter

import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IFieldValue

interface AbstractFieldValue<T> : IFieldValue<T?> {
    override fun isPrimary(): Boolean {
        return true
    }

    open override fun matchesContext(context: IContext): Boolean {
        return true
    }

    override fun isUnintersectable(): Boolean {
        return false
    }

    override fun getFieldValue(): T? = null
    override fun getRangeEndName(): String? = null
}

package jetbrains.gap.filter.query.context

import jetbrains.gap.filter.query.context.execute.FieldValueContext

/**
 * The fields a filter query may name ("name: value") and the values each accepts.
 */
interface FieldNameContext : NameContext {
    fun getFieldValueContext(fieldName: String): FieldValueContext<*>
}

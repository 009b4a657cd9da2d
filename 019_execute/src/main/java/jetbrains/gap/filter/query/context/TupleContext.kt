package jetbrains.gap.filter.query.context

/**
 * The fields of one tuple ("name(field: value, ...)"). Each field given narrows the fields still
 * expected, so it is told every field as the query is read.
 */
interface TupleContext : FieldNameContext {
    fun addField(fieldName: String, fieldValue: String)
}

package jetbrains.gap.filter.query.suggest

import jetbrains.gap.grammar.FilterParser

/**
 * What may be typed at a caret position of a filter query; SuggestContextBuilder finds the contexts
 * in effect at the caret.
 */
abstract class SuggestContext {
    override fun toString(): String = javaClass.simpleName
}

/** "not" may be typed here. */
object NotOperatorSuggestContext : SuggestContext()

/** An operand (field, tuple, hash value, phrase or word) may start here. */
object OperandSuggestContext : SuggestContext()

/** "or" may be typed here. */
object OrSuggestContext : SuggestContext()

/** "and" may be typed here. */
object AndSuggestContext : SuggestContext()

/** An opening parenthesis may be typed here. */
object ParenSuggestContext : SuggestContext()

/** A comma, then one more value, may be typed here. */
class CommaOperatorSuggestContext : SuggestContext()

/** A value of the field may be typed here. */
data class FieldValueSuggestContext(val fieldName: String) : SuggestContext()

/** A range operator ("..") after a value of the field may be typed here. */
data class RangeOperatorSuggestContext(val fieldName: String) : SuggestContext()

/** A hash value ("#value") may be typed here. */
class HashValueSuggestContext : SuggestContext()

/** A field name of the tuple may be typed here. */
class TupleFieldNameSuggestContext(val tuple: FilterParser.TupleContext, val tupleName: String?) : SuggestContext() {
    override fun toString() = "TupleFieldNameSuggestContext($tupleName)"
}

/** A value of the tuple field may be typed here. */
data class TupleFieldValueSuggestContext(val tupleName: String, val fieldName: String) : SuggestContext()

/** A comma, then one more field, may be typed here inside the tuple. */
class TupleFieldCommaSuggestContext(val tuple: FilterParser.TupleContext, val tupleName: String) : SuggestContext() {
    override fun toString() = "TupleFieldCommaSuggestContext($tupleName)"
}

/*
 * Registers two prefix trees with the shared tree registry, both keyed at the primary location on
 * each side. "DATE_TIME" is a localized date iterable that wraps every parsed DateLiteral in a
 * DateLiteralPeriodFieldValue. "DATE_PERIOD" starts empty and is ordered by a comparator over
 * named period values.
 */
package jetbrains.youtrack.search.date

import jetbrains.mps.parser.localizedDate.prefixTree.LocalizedDatePrefixIterable
import jetbrains.mps.parser.runtime.prefixTree.DateLiteral
import jetbrains.mps.parser.runtime.prefixTree.DatePrefixIterable
import jetbrains.mps.parser.runtime.prefixTree.PrefixTree
import jetbrains.youtrack.api.parser.IPrefixTreeCreator
import jetbrains.youtrack.api.parser.IPrefixTrees
import jetbrains.youtrack.api.parser.TreeKeyLocation
import org.springframework.stereotype.Service
import java.util.Comparator

@Service
class DatePrefixTreeCreator : IPrefixTreeCreator {
    override fun getOrdinal() = 40

    override fun addPrefixTreeTo(trees: IPrefixTrees) {
        val primary = TreeKeyLocation.PRIMARY
        trees.putTree("DATE_TIME", createDateTimeTree(), primary, primary, null)
        // The tree is created empty here; NamedDatePeriodInstaller later fills the same
        // "DATE_PERIOD" key with localized period names.
        trees.putTree("DATE_PERIOD", PrefixTree(), primary, primary, createDatePeriodComparator() as Comparator<*>)
    }

    private fun createDateTimeTree(): DatePrefixIterable<DateLiteralPeriodFieldValue> {
        return object : LocalizedDatePrefixIterable<DateLiteralPeriodFieldValue>() {
            override fun getValue(data: DateLiteral): DateLiteralPeriodFieldValue = DateLiteralPeriodFieldValue(data)
            /**
             * Yields a one-element list holding the same kind of wrapper that getValue builds for
             * the literal.
             */
            fun getDescendantValues(data: DateLiteral): Iterable<DateLiteralPeriodFieldValue> =
                    listOf(
                            DateLiteralPeriodFieldValue(data))
        }
    }


    private fun createDatePeriodComparator(): Comparator<*> {
        return object : Comparator<Any?> {
            override fun compare(a: Any?, b: Any?): Int {
                // Identical references, including two nulls, compare equal before any type check.
                if (a === b) return 0
                // both are named date period field values
                return if (a is NamedDatePeriodFieldValue && b is NamedDatePeriodFieldValue) {
                    a.fieldValue.compareTo(b.fieldValue)
                } else {
                    0
                }
            }
        }
    }
}

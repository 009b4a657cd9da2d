/*
 * Prefix iterable for the query parser that reads an optionally signed decimal integer and yields
 * IntegerFieldValue keywords with a localized description. Each iterator consumes input one step
 * at a time, building up the digits and the sign. Once it rejects a character it stays finished
 * and yields nothing more. The actual lookup of values for the parsed number is left to the
 * inherited getValues and getDescendantValues of the outer iterable.
 */
package jetbrains.charisma.customfields.simple.integer

import jetbrains.charisma.customfields.Localization
import jetbrains.mps.parser.runtime.lexer.CharIterable
import jetbrains.mps.parser.runtime.prefixTree.IPredicate
import jetbrains.mps.parser.runtime.prefixTree.IntegerPrefixIterable
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterator

open class SignedIntegerPrefixIterable : IntegerPrefixIterable<IntegerFieldValue>() {
    override fun getValue(number: Int): IntegerFieldValue = IntegerFieldValue(number, Localization.intDescription())

    override fun prefixIterator(): PrefixIterator<IntegerFieldValue> = SignedIntegerPrefixIterator()

    inner class SignedIntegerPrefixIterator : PrefixIterator<IntegerFieldValue> {
        private var number = 0
        private var negative = false
        private var finished = false
        // A minus sign is accepted only before any digit and only once.
        private var minusAllowed = true

        override fun move(step: CharIterable): Boolean {
            if (finished) {
                return false
            }
            // For "-12", '-' sets negative, '1' gives 1 and '2' gives 12, so getValue returns -12.
            // For "1-2", the minus after a digit finishes the iterator and move returns false. A
            // lone "-" leaves number at 0, so its value is 0.
            for (c in step) {
                when (c) {
                    in '0'..'9' -> {
                        number = number * 10 + (c - '0')
                        minusAllowed = false
                    }
                    '-' -> {
                        if (minusAllowed) {
                            negative = true
                            minusAllowed = false
                        } else {
                            finished = true
                            return false
                        }
                    }
                    else -> {
                        finished = true
                        return false
                    }
                }
            }
            // Every character in this step was accepted, so more input may follow.
            return true
        }

        private fun getValue(): Int = if (negative) -number else number

        override fun getValues(predicate: IPredicate<IntegerFieldValue>?): Iterable<IntegerFieldValue> {
            // A finished iterator yields nothing. Otherwise the outer iterable's values for the
            // current number are returned, narrowed by the predicate when one is given.
            if (!finished && matches(predicate)) {
                val values = this@SignedIntegerPrefixIterable.getValues(getValue())
                return if (predicate == null) values else values.filter{ predicate.matches(it) }
            }
            return emptyList()
        }

        override fun getDescendantValues(predicate: IPredicate<IntegerFieldValue>?): Iterable<IntegerFieldValue> {
            // This works like getValues, but asks the outer iterable for the descendant values of
            // the current number.
            if (!finished && matches(predicate)) {
                val values = this@SignedIntegerPrefixIterable.getDescendantValues(getValue())
                return if (predicate == null) values else values.filter{ predicate.matches(it) }
            }
            return emptyList()
        }

    }
}

/*
 * Recognizes a float literal one character at a time for prefix-tree lookup in the parser. Each
 * call to prefixIterator starts a fresh iterator with its own state machine and buffer, so parses
 * never share state. The iterator appends each accepted character to the buffer and rejects the
 * first invalid one for good. When values are requested, it hands the buffer to the subclass's
 * getValue and wraps the result as the single candidate. Subclasses supply only getValue.
 */
package jetbrains.charisma.customfields.simple.floatType

import jetbrains.mps.parser.runtime.lexer.CharIterable
import jetbrains.mps.parser.runtime.prefixTree.IPredicate
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterator

abstract class FloatPrefixIterable<T>: PrefixIterable<T> {
    companion object {
        /**
         * Only a period is accepted as the separator.
         */
        val DECIMAL_SEPARATOR = '.'
    }

    /**
     * Reports zero stored nodes, since the candidate value is computed from the typed text.
     */
    override fun getNodesCount(): Int {
        return 0
    }

    override fun prefixIterator(): PrefixIterator<T> {
        return FloatPrefixIterator()
    }

    abstract fun getValue(number: StringBuilder): T
    /**
     * Wraps the single parsed value in a list so the iterator can filter it like any other tree
     * result.
     */
    fun getValues(number: StringBuilder): Iterable<T> {
        return listOf(getValue(number))
    }

    // Accepts an optional leading minus, digits and at most one decimal separator
    private inner class FloatPrefixIterator(): PrefixIterator<T> {
        /**
         * Recognizer states, each naming what the next character may be. FINISH is terminal: after
         * one rejected character, later move calls return false and getValues returns an empty
         * list.
         */
        val DIGIT_OR_MINUS: Int = 0
        val DIGIT_AFTER_MINUS: Int = 1
        val DIGIT_OR_DOT: Int = 2
        val DIGIT_AFTER_DOT: Int = 3
        val FINISH: Int = 4

        private val number = StringBuilder()
        private var state: Int = DIGIT_OR_MINUS

        /**
         * Consumes one step of characters and returns true only if every character was accepted.
         * Characters accepted before a rejection stay in the buffer. Trace "-1.5": '-' moves to
         * DIGIT_AFTER_MINUS, '1' to DIGIT_OR_DOT, '.' to DIGIT_AFTER_DOT, and '5' stays there,
         * leaving the buffer "-1.5".
         */
        override fun move(step: CharIterable): Boolean {
            when (state) {
                FINISH -> return false
            }

            for (c in step) {
                when (state) {
                    DIGIT_OR_MINUS -> {
                        if (c == '-') {
                            number.append(c)
                            state = DIGIT_AFTER_MINUS
                        } else if (c in '0'..'9') {
                            number.append(c)
                            state = DIGIT_OR_DOT
                        } else if (DECIMAL_SEPARATOR == c) {
                            number.append(c)
                            state = DIGIT_AFTER_DOT
                        } else {
                            state = FINISH
                            return false
                        }
                    }
                    // A minus must be followed by a digit, so "-." and "--" are rejected.
                    DIGIT_AFTER_MINUS -> {
                        if (c in '0'..'9') {
                            number.append(c)
                            state = DIGIT_OR_DOT
                        } else {
                            state = FINISH
                            return false
                        }
                    }
                    DIGIT_OR_DOT -> {
                        if (c in '0'..'9') {
                            number.append(c)
                        } else if (DECIMAL_SEPARATOR == c) {
                            number.append(c)
                            state = DIGIT_AFTER_DOT
                        } else {
                            state = FINISH
                            return false
                        }
                    }
                    // Only digits may follow the separator, so a second '.' ends the parse.
                    DIGIT_AFTER_DOT -> {
                        if (c in '0'..'9') {
                            number.append(c)
                        } else {
                            state = FINISH
                            return false
                        }
                    }
                }
            }
            return true
        }

        /**
         * Any state other than FINISH counts as valid, including partial inputs such as "-", "."
         * or "1." and an empty buffer. getValue must therefore cope with those strings.
         */
        override fun getValues(predicate: IPredicate<T>?): Iterable<T> {
            return when (state) {
                FINISH -> listOf()
                else -> {
                    val values = this@FloatPrefixIterable.getValues(number)
                    if (predicate != null) {
                        values.filter { predicate.matches(it) }
                    } else {
                        values
                    }
                }
            }
        }

        /**
         * No longer completions are ever offered for a typed number.
         */
        override fun getDescendantValues(predicate: IPredicate<T>?): Iterable<T> {
            return listOf()
        }
    }
}

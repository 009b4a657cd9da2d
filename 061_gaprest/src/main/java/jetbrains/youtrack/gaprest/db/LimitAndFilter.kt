package jetbrains.youtrack.gaprest.db

/**
 * A value a request may leave out: defined when it was sent (with a value other than null).
 */
class Defined<out T> private constructor(val isDefined: Boolean, private val value: T?) {
    /**
     * Calls block with the value when it is defined; does nothing otherwise.
     */
    fun ifDefined(block: (T) -> Unit) {
        if (isDefined) {
            @Suppress("UNCHECKED_CAST")
            block(value as T)
        }
    }

    override fun toString(): String = if (isDefined) value.toString() else "undefined"

    companion object {
        private val UNDEFINED = Defined<Nothing>(false, null)

        fun <T> of(value: T): Defined<T> = Defined(true, value)

        fun <T> undefined(): Defined<T> = UNDEFINED

        /**
         * Defined when value is not null.
         */
        fun <T : Any> ofNullable(value: T?): Defined<T> = if (value != null) of(value) else undefined()
    }
}

/**
 * How many of the entities an entity sent in a request selects (limit) and the filter query they
 * must match (filter); see DatabaseEntity.limitAndFilter.
 */
class LimitAndFilter(val limit: Defined<Int>, val filter: Defined<String>)

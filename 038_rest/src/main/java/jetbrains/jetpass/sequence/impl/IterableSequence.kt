package jetbrains.jetpass.sequence.impl

import jetbrains.jetpass.rest.api.resource.FilterableSequence

/** Items held in memory, as a listing that knows no search query (any non-empty one is unsupported). */
class IterableSequence<T>(private val items: Iterable<T>) : FilterableSequence<T> {

    override fun iterator(): Iterator<T> = items.iterator()

    override fun query(query: String?): IterableSequence<T> {
        if (query.isNullOrEmpty()) {
            return this
        }
        throw UnsupportedOperationException("Unsupported query: \"$query\"")
    }
}

package jetbrains.jetpass.dao.dnq.api.sequence

import jetbrains.jetpass.rest.api.resource.FilterableSequence
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence

/**
 * The entities of a query, as a listing. It knows no search query: subclasses that do override
 * [query]; here any non-empty one is unsupported.
 */
open class EntitySequence<T : XdEntity>(val source: XdQuery<T>) : FilterableSequence<T> {

    override fun iterator(): Iterator<T> = source.asSequence().iterator()

    override fun query(query: String?): EntitySequence<T> {
        if (query.isNullOrEmpty()) {
            return this
        }
        throw UnsupportedOperationException("Unsupported query: \"$query\"")
    }
}

package jetbrains.jetpass.dao.dnq.api.sequence

import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence

/**
 * Entities given out page by page by the REST API, read from the [source] query each time.
 * Subclasses that support searching override [query].
 */
open class EntitySequence<XD : XdEntity>(val source: XdQuery<XD>) : Iterable<XD> {

    override fun iterator(): Iterator<XD> = source.asSequence().iterator()

    /**
     * The entities matching the search query; a null or empty query gives this sequence. A
     * sequence without a search language refuses other queries.
     */
    open fun query(query: String?): EntitySequence<XD> {
        if (query.isNullOrEmpty()) return this
        throw UnsupportedOperationException("Search in ${source.entityType.entityType} is not supported: \"$query\"")
    }
}

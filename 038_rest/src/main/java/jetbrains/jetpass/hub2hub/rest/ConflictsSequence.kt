/*
 * Narrows a sequence of entity conflicts by a text filter, accepting only the resolved and
 * not-resolved phrases and turning each into a database query on the resolution link.
 */
package jetbrains.jetpass.hub2hub.rest

import jetbrains.jetpass.dao.dnq.api.sequence.EntitySequence
import jetbrains.jetpass.hub2hub.dnq.XdEntityConflict
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query

class ConflictsSequence(source: XdQuery<XdEntityConflict>) : EntitySequence<XdEntityConflict>(source) {
    companion object {
        private const val IS_RESOLVED_QUERY = "is: resolved"
        /**
         * Derived from the resolved phrase, so it reads "not is: resolved".
         */
        private val NOT_RESOLVED_QUERY = "not $IS_RESOLVED_QUERY"
    }

    /**
     * Returns this sequence unfiltered on null or empty input; any other unmatched text throws.
     */
    override fun query(query: String?): EntitySequence<XdEntityConflict> {
        if (query.isNullOrEmpty()) {
            return this
        }

        val isResolved = when {
            // Matching ignores case, so "IS: Resolved" selects resolved conflicts.
            query.equals(IS_RESOLVED_QUERY, true) -> true
            query.equals(NOT_RESOLVED_QUERY, true) -> false
            else -> throw UnsupportedOperationException("Unsupported query: \"$query\". Supported are: \"$IS_RESOLVED_QUERY\", \"$NOT_RESOLVED_QUERY\"")
        }

        // A conflict counts as resolved once it has a resolution set
        return EntitySequence(source.query(
            if (isResolved) XdEntityConflict::resolution ne null
            else XdEntityConflict::resolution eq null
        ))
    }
}

// Stand-in for the Xodus-DNQ Kotlin library (kotlinx.dnq, not served by any reachable registry), written from the project's callers.
@file:JvmName("FindOrNewKt")

package kotlinx.dnq.creator

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.firstOrNull

/**
 * The first entity of the query, or a new one filled by [clause] if the query is empty; a new one
 * is created without the type's own additions to new (the caller sees isNew and takes them).
 */
fun <T : XdEntity> XdEntityType<T>.findOrNew(query: XdQuery<T>, clause: T.() -> Unit): T =
        query.firstOrNull() ?: create(clause)

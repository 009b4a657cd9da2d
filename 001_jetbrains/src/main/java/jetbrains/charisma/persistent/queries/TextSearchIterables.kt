package jetbrains.charisma.persistent.queries

import jetbrains.exodus.entitystore.EntityIterableType
import jetbrains.exodus.entitystore.iterate.EntityIterableBase

/**
 * Whether the iterable holds text search results (its handle is of the search-results type), whose
 * order is the relevance order and not the id order.
 */
fun EntityIterableBase.isTextSearchIterable(): Boolean = handle.type == EntityIterableType.SEARCH_RESULTS

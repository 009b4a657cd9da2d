package jetbrains.charisma.persistent.sortOrder

/**
 * A search query matching what both queries match. A blank part is left out, so joining onto an
 * empty query gives the other query unchanged.
 */
fun joinQueries(query: String?, subQuery: String?): String = when {
    query.isNullOrBlank() -> subQuery ?: ""
    subQuery.isNullOrBlank() -> query
    else -> "($query) and ($subQuery)"
}

package jetbrains.jetpass.rest.api.resource

import java.net.URI
import javax.ws.rs.BadRequestException
import jetbrains.jetpass.rest.api.serialization.impl.asJSON
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.FieldQuery

/** Items a listing can narrow by a search query. */
interface FilterableSequence<T> : Iterable<T> {
    /** The items the query matches; all of them for a null or empty query. */
    fun query(query: String?): FilterableSequence<T>
}

/**
 * One page of the listing as a JSON object: `skip`, `top`, the items under [elementName] (each
 * written with the fields [fieldQuery] selects, or those given under the element name), and `total` (the number of matching items) when
 * the fields name it. The page and the search query come from the field query; a search query
 * the listing at [path] does not support is a bad request.
 */
fun <T> Iterable<T>.asJSONPage(elementName: String, path: URI, fieldQuery: FieldQuery): Map<String, Any?> {
    val matching: Iterable<T> = if (this is FilterableSequence<T>) {
        try {
            this.query(fieldQuery.query)
        } catch (e: UnsupportedOperationException) {
            throw BadRequestException("${e.message} (at $path)", e)
        }
    } else this
    val skip = fieldQuery.skip ?: 0
    val top = fieldQuery.top
    // "fields=total,imports(id,name)" selects the fields of the items under their element name
    val itemQuery = if (fieldQuery.isSelected(elementName)) fieldQuery.getSubQuery(elementName) else fieldQuery
    // read once: some listings can be walked only once
    val all = matching.toList()
    val items = all.asSequence().drop(skip).let { if (top != null) it.take(top) else it }
            .map { it.asJSON<Any>(itemQuery) }
            .toList()
    val page = LinkedHashMap<String, Any?>()
    page["skip"] = skip
    page["top"] = top
    if (fieldQuery.isSelected("total")) {
        page["total"] = all.size
    }
    page[elementName] = items
    return page
}

/*
 * Runs the action with the If-Unmodified-Since date in epoch milliseconds, only for requests that
 * are not read-only and carry the header; an unparsable value yields 400.
 */
@file:JvmName("IssueDraftResourceKt")

package jetbrains.charisma.persistent.issue

import javax.ws.rs.BadRequestException
import jetbrains.youtrack.gaprest.filters.gapRequest
import org.apache.http.client.utils.DateUtils

val readonlyHttpMethods = setOf("GET", "OPTIONS", "HEAD")

fun ifHasUnmodifiedSince(action: (Long) -> Unit) {
    // GET, OPTIONS and HEAD requests skip the check entirely.
    if (gapRequest?.method in readonlyHttpMethods) return
    gapRequest?.getHeader("If-Unmodified-Since")?.let {
        val unmodifiedSince = DateUtils.parseDate(it)?.time
                ?: throw BadRequestException("Invalid If-Unmodified-Since header value: $it. Date value expected.")
        action(unmodifiedSince)
    }
}

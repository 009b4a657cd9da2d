/*
 * Extension helpers that turn filters, field selections, ids and tokens into query parameters,
 * path segments and headers on JAX-RS requests. Each query value is converted with toString and
 * encoded by Jersey's UriComponent as a query parameter with encoded spaces, and null values add
 * no parameter. The usual chain is target helpers first (pageParams, fieldsParam, id), then
 * requestJSON, then authenticate.
 */
package jetbrains.jetpass.client.accounts

import com.intellij.hub.auth.oauth2.consumer.TokenHolder
import javax.ws.rs.client.Invocation
import javax.ws.rs.client.WebTarget
import javax.ws.rs.core.MediaType
import jetbrains.jetpass.client.BaseField
import jetbrains.jetpass.client.BaseFilter
import jetbrains.jetpass.client.FieldPartial
import jetbrains.mps.webr.rpc.rest.json.common.runtime.SortOrder
import org.glassfish.jersey.uri.UriComponent

/**
 * A null filter returns the target unchanged. Each step reassigns target because
 * WebTarget.queryParam returns a new target and leaves the receiver as it was.
 */
internal fun WebTarget.pageParams(filter: BaseFilter<*>?): WebTarget {
    return if (filter != null) {
        var target: WebTarget = this
        target = target.queryParamEscaped("\$skip", filter.skip)
        target = target.queryParamEscaped("\$top", filter.top)
        target = target.queryParamEscaped("query", filter.query)
        val orderBy = filter.orderBy
        val orderByString = orderBy.joinToString(separator = ",") {
            // An entry with DEFAULT order is just its field, and any other entry is its field, a
            // colon and its order, so two entries join as "a,b:<order>".
            if (it.sortOrder != SortOrder.DEFAULT) "" + it.field + ':' + it.sortOrder else it.field
        }
        // An empty orderBy sends no parameter instead of an empty string.
        target = target.queryParamEscaped("orderBy", if (!orderBy.isEmpty()) orderByString else null)
        // The fold's result is the method's result: each extra parameter is added with all its
        // values escaped.
        filter.queryParameters.asSequence().fold(target) { acc, (name, values) ->
            acc.queryParam(name, *values.map { escapeQueryParameter(it) }.toTypedArray())
        }
    } else {
        this
    }
}

internal fun <F : BaseField> WebTarget.fieldsParam(partial: FieldPartial<F>?, isTotalRequested: Boolean = false): WebTarget {
    // When a total is requested, TOTAL_PARTIAL is merged into the given partial, or used alone if
    // the partial is null.
    val unitedPartial = if (isTotalRequested) {
        if (partial != null) partial.union(FieldPartial.TOTAL_PARTIAL) else FieldPartial.TOTAL_PARTIAL
    } else partial
    return queryParamEscaped("fields", unitedPartial)
}

internal fun WebTarget.queryParamEscaped(name: String, value: Any?): WebTarget {
    return if (value != null) queryParam(name, escapeQueryParameter(value)) else this
}

/**
 * Encoding as a path segment keeps characters such as '/' in the id from adding extra path levels.
 */
internal fun WebTarget.id(id: String): WebTarget = path(UriComponent.encode(id, UriComponent.Type.PATH_SEGMENT))

internal fun WebTarget.requestJSON(): Invocation.Builder =
        request(MediaType.APPLICATION_JSON_TYPE)

/**
 * A null holder adds no header, so the request goes out unauthenticated.
 */
internal fun Invocation.Builder.authenticate(tokenHolder: TokenHolder<*>?): Invocation.Builder {
    return if (tokenHolder != null) {
        val auth = tokenHolder.header
        header(auth.name, auth.value)
    } else this
}

private fun escapeQueryParameter(value: Any): String = UriComponent.encode(value.toString(), UriComponent.Type.QUERY_PARAM_SPACE_ENCODED)

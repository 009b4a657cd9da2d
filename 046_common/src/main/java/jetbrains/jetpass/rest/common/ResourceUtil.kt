/*
 * Media-type constants and ResponseBuilder and response-context helpers for streaming classpath
 * resources, Base64-encoded ETags and Cache-Control headers.
 */
package jetbrains.jetpass.rest.common

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.container.ContainerResponseContext
import javax.ws.rs.core.CacheControl
import javax.ws.rs.core.HttpHeaders
import javax.ws.rs.core.Response
import javax.ws.rs.core.StreamingOutput
import org.apache.commons.io.IOUtils
import org.glassfish.jersey.internal.util.Base64

const val JSON_UTF8 = "application/json;charset=UTF-8"
const val HTML_UTF8 = "text/html;charset=UTF-8"
const val PLAIN_TEXT_UTF8 = "text/plain;charset=UTF-8"
const val TEXT_CSV = "text/csv"

fun Response.ResponseBuilder.classpathResourceEntity(resourcePath: String): Response.ResponseBuilder {
    // The resource is opened when the builder is called, but it is copied only when the entity is
    // written.
    val inputStream = Response.ResponseBuilder::classpathResourceEntity.javaClass.classLoader.getResourceAsStream(resourcePath)
    return this.entity(StreamingOutput {
        try {
            IOUtils.copy(inputStream!!, it)
        } finally {
            inputStream?.close()
            // Both the resource and the response output stream are closed after copying, even when
            // the copy fails.
            it?.close()
        }
    })
}

fun ContainerResponseContext.hasCacheControl(): Boolean = this.headers.containsKey(HttpHeaders.CACHE_CONTROL)
/**
 * An If-None-Match header also counts, so the cache filter leaves such responses alone.
 */
fun ContainerResponseContext.hasETag(): Boolean = this.headers.run {
    containsKey(HttpHeaders.ETAG) || containsKey(HttpHeaders.IF_NONE_MATCH)
}

/**
 * Decodes the Base64 that etag() applies, so the result can be compared with the raw etag string.
 */
val HttpServletRequest.ifNoneMatch: String? get() = getHeader(HttpHeaders.IF_NONE_MATCH)?.let { Base64.decodeAsString(it) }

fun Response.ResponseBuilder.etag(etag: String): Response.ResponseBuilder {
    return this.header(HttpHeaders.ETAG, Base64.encodeAsString(etag))
}

fun Response.ResponseBuilder.nocache(): Response.ResponseBuilder {
    return this.cacheControl(CacheControl().apply { isNoCache = true })
}

/**
 * maxAge is in seconds and goes into Cache-Control max-age.
 */
fun Response.ResponseBuilder.cache(maxAge: Int = 525600): Response.ResponseBuilder {
    return this.cacheControl(CacheControl().apply { setMaxAge(maxAge) })
}

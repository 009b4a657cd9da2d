/*
 * Response filter that marks responses as no-cache, no-store and must-revalidate. It skips any
 * response that already has its own caching headers.
 */
package jetbrains.jetpass.rest.common

import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerResponseContext
import javax.ws.rs.container.ContainerResponseFilter
import javax.ws.rs.core.CacheControl
import javax.ws.rs.ext.Provider

@Provider
class JetPassCacheControlFilter: ContainerResponseFilter {
    /**
     * The header value is rendered once per filter instance and reused for every response.
     */
    private val CACHE_CONTROL_VALUE : List<String> = listOf(CacheControl().also {
        it.setNoCache(true)
        it.setNoStore(true)
        it.setMustRevalidate(true)
    }.toString())

    override fun filter(req: ContainerRequestContext?, resp: ContainerResponseContext?) {
        // A response that has an ETag, an If-None-Match or its own Cache-Control header is left
        // unchanged.
        if (resp != null && !resp.hasETag() && !resp.hasCacheControl()) {
            resp.headers.put("Cache-Control", CACHE_CONTROL_VALUE)
        }
    }
}

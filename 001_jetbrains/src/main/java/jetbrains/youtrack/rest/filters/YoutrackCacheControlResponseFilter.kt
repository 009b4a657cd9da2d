/*
 * Response filter that turns off client caching by default: any response lacking a Cache-Control
 * header gets one value, built once from a JAX-RS CacheControl with no-cache, no-store and
 * must-revalidate.
 */
package jetbrains.youtrack.rest.filters

import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerResponseContext
import javax.ws.rs.container.ContainerResponseFilter
import javax.ws.rs.core.CacheControl

class YoutrackCacheControlResponseFilter : ContainerResponseFilter {
    companion object {
        private val CACHE_CONTROL_HEADER = "Cache-Control"
        private val CACHE_CONTROL_VALUE = CacheControl().also {
            it.isNoCache = true
            it.isNoStore = true
            it.isMustRevalidate = true
        }.toString().let { listOf<Any>(it) }
    }

    override fun filter(request: ContainerRequestContext, response: ContainerResponseContext?) {
        response?.apply {
            // An existing Cache-Control header, such as one set by a resource method, is left
            // untouched.
            if (headers.get(CACHE_CONTROL_HEADER) == null) {
                headers.put(CACHE_CONTROL_HEADER, CACHE_CONTROL_VALUE)
            }
        }
    }
}

/*
 * Adds CORS headers to JAX-RS responses that have a response context. OPTIONS requests are forced
 * to 200 so preflights succeed. Then, if the thread-local override is on or the authority of the
 * request Origin appears in the allowed_origins setting, the origin is echoed back with
 * credentials and the requested headers. Location exposure and the requested method are added
 * regardless of that check.
 */
package jetbrains.youtrack.rest.filters

import jetbrains.exodus.database.transactional
import java.net.MalformedURLException
import java.net.URL

import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerResponseContext
import javax.ws.rs.container.ContainerResponseFilter
import javax.ws.rs.core.Response

import jetbrains.teamsys.dnq.runtime.util.DnqUtils

import mu.KLogging

import org.springframework.stereotype.Service

@Service("corsContainerFilter")
class YouTrackCORSContainerResponseFilter : ContainerResponseFilter {

    companion object : KLogging() {
        private val ACCESS_CONTROL_HEADER = "Access-Control-Allow-Origin"
        private val ORIGIN_HEADER_NAME = "Origin"
        private val ACCESS_CONTROL_ALLOW_CREDENTIALS_HEADER = "Access-Control-Allow-Credentials"
        private val ACCESS_CONTROL_ALLOW_HEADERS_HEADER = "Access-Control-Allow-Headers"
        private val ACCESS_CONTROL_REQUEST_HEADERS_HEADER = "Access-Control-Request-Headers"
        private val ACCESS_CONTROL_REQUEST_METHOD = "Access-Control-Request-Method"
        private val ACCESS_CONTROL_ALLOW_METHODS = "Access-Control-Allow-Methods"
        private val ACCESS_CONTROL_EXPOSE_HEADERS = "Access-Control-Expose-Headers"

        /**
         * Per-thread switch; allowAllOrigins is true only when the current thread stored true, so
         * an unset value counts as false.
         */
        val ALLOW_ALL_ORIGINS: ThreadLocal<Boolean> = ThreadLocal<Boolean>()

        fun allowAllOrigins(): Boolean {
            return ALLOW_ALL_ORIGINS.get() == true
        }
    }

    /**
     * Recomputed on every access: each origin check opens a transaction on the transient store and
     * reads the allowed_origins setting again.
     */
    private val allowedOrigins: Iterable<String>?
        get() {
            val store = DnqUtils.getTransientStore()
            return store.transactional {
                DnqUtils.getSettingsAsStringTransactional("allowed_origins", ",")
            }
        }


    override fun filter(request: ContainerRequestContext, response: ContainerResponseContext?) {
        // Preflight CORS requests with OPTIONS method get a 200 status code
        if ("OPTIONS".equals(request.method, ignoreCase = true) && response != null) {
            response.statusInfo = Response.Status.OK
        }
        response?.apply {
            val requestOrigin = request.getHeaderString(ORIGIN_HEADER_NAME)
            if (allowAllOrigins() || isAllowedOrigin(requestOrigin)) {
                // With the override on but no Origin header, "*" is sent; otherwise the exact
                // request origin is echoed.
                headers.put(ACCESS_CONTROL_HEADER, listOf(requestOrigin ?: "*"))
                headers.put(ACCESS_CONTROL_ALLOW_CREDENTIALS_HEADER, listOf(true))
                val requestedHeadersToAllow = request.getHeaderString(ACCESS_CONTROL_REQUEST_HEADERS_HEADER)
                if (!requestedHeadersToAllow.isNullOrEmpty()) {
                    headers.put(ACCESS_CONTROL_ALLOW_HEADERS_HEADER, listOf(requestedHeadersToAllow))
                }
            }

            // Added even for disallowed origins, so these headers alone do not grant access.
            headers.putSingle(ACCESS_CONTROL_EXPOSE_HEADERS, "Location")
            request.getHeaderString(ACCESS_CONTROL_REQUEST_METHOD)?.let { requestedMethod ->
                if (!requestedMethod.isNullOrEmpty()) {
                    headers.putSingle(ACCESS_CONTROL_ALLOW_METHODS, requestedMethod)
                }
            }
        }
    }

    private fun isAllowedOrigin(requestOrigin: String?): Boolean {
        if (requestOrigin == null) {
            return false
        }

        val calculatedOrigin = try {
            URL(requestOrigin).authority
        } catch (ignore: MalformedURLException) {
            null
        }

        return allowedOrigins?.contains(calculatedOrigin) ?: false
    }
}

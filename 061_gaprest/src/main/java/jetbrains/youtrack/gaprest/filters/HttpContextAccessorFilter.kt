/*
 * A servlet filter that publishes the current HTTP request in the thread-local read through
 * gapRequest while the rest of the filter chain runs.
 */
package jetbrains.youtrack.gaprest.filters

import javax.servlet.Filter
import javax.servlet.FilterChain
import javax.servlet.FilterConfig
import javax.servlet.ServletRequest
import javax.servlet.ServletResponse
import javax.servlet.http.HttpServletRequest

class HttpContextAccessorFilter : Filter {

    override fun destroy() {}

    override fun doFilter(request: ServletRequest, response: ServletResponse, chain: FilterChain) {
        if (request is HttpServletRequest) {
            _request.set(request)
        }
        try {
            chain.doFilter(request, response)
        } finally {
            // Cleared even when the chain throws, so a pooled thread never keeps a finished
            // request for later work.
            _request.set(null)
        }
    }

    override fun init(filterConfig: FilterConfig?) {}

}

package jetbrains.jetpass.core.webr.async

import webr.framework.controller.BaseApplication
import javax.servlet.Filter
import javax.servlet.FilterChain
import javax.servlet.FilterConfig
import javax.servlet.ServletRequest
import javax.servlet.ServletResponse
import javax.servlet.http.HttpServletRequest

/**
 * The HTTP request the current thread serves: the one [Filter] (or [withRequest]) bound to the
 * thread, else the request of the web application. Gives the parts of the request URL the
 * service builds its own URLs from.
 */
object RequestContext {
    private val current = ThreadLocal<HttpServletRequest>()

    @JvmStatic
    fun getRequest(): HttpServletRequest = current.get() ?: BaseApplication.getRequest()
            ?: throw IllegalStateException("There is no HTTP request on the current thread")

    /** Runs the block with the request bound to this thread (e.g. on a worker thread of an async request). */
    @JvmStatic
    fun <T> withRequest(request: HttpServletRequest, block: () -> T): T {
        val previous = current.get()
        current.set(request)
        try {
            return block()
        } finally {
            if (previous == null) current.remove() else current.set(previous)
        }
    }

    /** scheme://host[:port] followed by the context path, without a trailing slash. */
    @JvmStatic
    fun getBaseURL(): String {
        val request = getRequest()
        val scheme = request.scheme
        val port = request.serverPort
        val defaultPort = (scheme == "http" && port == 80) || (scheme == "https" && port == 443) || port <= 0
        return buildString {
            append(scheme).append("://").append(request.serverName)
            if (!defaultPort) append(':').append(port)
            append(request.contextPath ?: "")
        }.removeSuffix("/")
    }

    @JvmStatic
    fun getContextPath(): String = getRequest().contextPath ?: ""

    @JvmStatic
    fun getServletPath(): String = getRequest().servletPath ?: ""

    @JvmStatic
    fun isSecure(): Boolean = getRequest().isSecure

    /** A servlet filter that binds each request to the thread serving it. */
    class Filter : javax.servlet.Filter {
        override fun init(filterConfig: FilterConfig?) = Unit

        override fun doFilter(request: ServletRequest, response: ServletResponse, chain: FilterChain) {
            if (request is HttpServletRequest) {
                withRequest(request) { chain.doFilter(request, response) }
            } else {
                chain.doFilter(request, response)
            }
        }

        override fun destroy() = Unit
    }
}

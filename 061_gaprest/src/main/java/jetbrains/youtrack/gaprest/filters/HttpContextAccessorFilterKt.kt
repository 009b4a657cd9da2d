/*
 * Thread-local holder of the current HTTP request, filled by HttpContextAccessorFilter; gapRequest
 * is null outside that filter.
 */
@file:JvmName("HttpContextAccessorFilterKt")

package jetbrains.youtrack.gaprest.filters

import javax.servlet.http.HttpServletRequest

internal val _request = ThreadLocal<HttpServletRequest>()

val gapRequest: HttpServletRequest?
    get() = _request.get()

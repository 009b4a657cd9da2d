package jetbrains.jetpass.dao.remote.api.util

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy

/**
 * The invocation handler behind this object if it is a proxy (as the items of the remote DAOs
 * are), else null.
 */
fun Any.proxyInvocationHandler(): InvocationHandler? =
        if (Proxy.isProxyClass(javaClass)) Proxy.getInvocationHandler(this) else null

/*
 * Wraps the logging adapter's send callbacks so each runs through transactionalInScope, then
 * passes the exception or recipient list on to an optional callback given by the caller. A null
 * callback is skipped.
 */
package jetbrains.youtrack.jabber

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes
import jetbrains.youtrack.api.webr.ContainerAware
import webr.framework.controller.BeanContainer
import webr.framework.controller.WebLocalScope

class ContainerAwareJabberSendListener(
    private val onError: _FunctionTypes._void_P1_E0<Exception>?,
    private val onSuccess: _FunctionTypes._void_P1_E0<Array<String>>?
) : JabberSendListenerAdapter(), ContainerAware {
    /**
     * Taken once at construction from the current web-local scope.
     */
    override val container: BeanContainer = WebLocalScope.getContainer()

    override fun error(exception: Exception): Unit = transactionalInScope {
        super.error(exception)
        onError?.invoke(exception)
    }

    override fun ok(recipients: Array<String>): Unit = transactionalInScope {
        super.ok(recipients)
        onSuccess?.invoke(recipients)
    }
}

package jetbrains.youtrack.jabber

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes
import jetbrains.youtrack.api.notifications.JabberSendListenerFactory
import jetbrains.youtrack.api.notifications.MessageSendListener
import org.springframework.stereotype.Service

/**
 * Listeners that log as JabberSendListenerAdapter does and then run the caller's callbacks in a
 * transaction, in the bean container of the scope that made them.
 */
@Service("jabberSendListenerFactory")
class JabberSendListenerFactoryImpl : JabberSendListenerFactory {
    override fun createContainerAwareListener(ok: () -> Unit, error: (Exception) -> Unit): MessageSendListener {
        return ContainerAwareJabberSendListener(
            _FunctionTypes._void_P1_E0<Exception> { exception -> error(exception) },
            _FunctionTypes._void_P1_E0<Array<String>> { ok() }
        )
    }
}

package jetbrains.youtrack.api.notifications

/**
 * Makes send listeners whose callbacks run in the bean container of the caller's request scope
 * (bean "jabberSendListenerFactory").
 */
interface JabberSendListenerFactory {
    fun createContainerAwareListener(ok: () -> Unit, error: (Exception) -> Unit): MessageSendListener
}

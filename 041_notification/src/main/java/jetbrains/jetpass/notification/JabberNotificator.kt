package jetbrains.jetpass.notification

/**
 * Delivers one plain-text Jabber (XMPP) message.
 */
interface JabberNotificator {
    @Throws(NotificationException::class)
    fun send(jabber: String, message: String)
}

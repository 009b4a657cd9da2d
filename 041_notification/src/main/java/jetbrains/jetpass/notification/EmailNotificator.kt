package jetbrains.jetpass.notification

/**
 * Delivers one email. The body is HTML; files are inline images the body references by content id.
 */
interface EmailNotificator {
    @Throws(NotificationException::class)
    fun send(userName: String?, email: String, subject: String, body: String, files: List<FMIcon>, unsubscribeURL: String?)
}

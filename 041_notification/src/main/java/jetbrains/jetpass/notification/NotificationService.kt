/*
 * Sends templated notifications by email or Jabber. Each public notification method puts its
 * arguments into a string-keyed model, picks fixed subject/body template names, and hands off to
 * sendEmail or sendJabber. Those methods render the templates through freemarkerRenderer and
 * deliver through emailNotificator or jabberNotificator. Email notifications also attach the
 * service icon, converted to PNG when it is SVG. All three lateinit collaborators must be assigned
 * before any send, or the first access throws.
 */
package jetbrains.jetpass.notification

import org.joda.time.DateTime

open class NotificationService {

    lateinit var emailNotificator: EmailNotificator
    lateinit var jabberNotificator: JabberNotificator
    open lateinit var freemarkerRenderer: FreemarkerRenderer

    val imageConverter = SVGImageConverter()

    @Throws(NotificationException::class)
    fun invite(inviter: String, user: FMUser, service: FMService, inviteUrl: String) {
        // The map keys are the variable names the templates read, so renaming a key here breaks
        // the matching .ftl template.
        val root = hashMapOf<String, Any?>()
        root["inviter"] = inviter
        root["user"] = user
        root["service"] = service
        root["inviteUrl"] = inviteUrl
        sendEmail(user.name, user.email, invitation, root, inlineServiceIcon(service))
    }

    @Throws(NotificationException::class)
    fun registration(user: FMUser, service: FMService, verifyContactURL: String) {
        val root = hashMapOf<String, Any?>()
        root["user"] = user
        root["service"] = service
        root["verifyContactURL"] = verifyContactURL
        sendEmail(user.name, user.email, registration, root, inlineServiceIcon(service))
    }

    @Throws(NotificationException::class)
    fun verifyEmail(user: FMUser, service: FMService, verifyContactURL: String) {
        val root = hashMapOf<String, Any?>()
        root["user"] = user
        root["service"] = service
        root["verifyContactURL"] = verifyContactURL
        sendEmail(user.name, user.email, emailVerification, root, inlineServiceIcon(service))
    }

    @Throws(NotificationException::class)
    fun verifyJabber(jabber: String, service: FMService, verifyContactURL: String) {
        val root = hashMapOf<String, Any?>()
        root["service"] = service
        root["verifyContactURL"] = verifyContactURL
        sendJabber(jabber, jabberVerificationTemplateName, root)
    }

    @Throws(NotificationException::class)
    fun restorePassword(user: FMUser, service: FMService, expiration: DateTime?, restoreUrl: String) {
        val root = hashMapOf<String, Any?>()
        root["user"] = user
        root["service"] = service
        // The key is left out, rather than set to null, when there is no expiration. The Joda
        // DateTime is converted to java.util.Date before it goes into the model.
        expiration?.let { root["expiration"] = expiration.toDate() }
        root["restoreUrl"] = restoreUrl
        sendEmail(user.name, user.email, passwordRestore, root, inlineServiceIcon(service))
    }

    @Throws(NotificationException::class)
    fun testEmail(email: String, service: FMService) {
        val root = hashMapOf<String, Any?>()
        root["service"] = service
        // No user name is known for a test address, so null is passed as the recipient name.
        sendEmail(null, email, emailSettingsTest, root, inlineServiceIcon(service))
    }

    /**
     * Unlike the template-based sendEmail, this overload sends HTML the caller has already
     * rendered. It attaches no files and is the only path that passes an unsubscribe URL.
     */
    @Throws(NotificationException::class)
    fun sendEmail(user: FMUser, subject: String, htmlText: String, unsubscribeURL: String?) {
        emailNotificator.send(user.name, user.email, subject, htmlText, emptyList(), unsubscribeURL)
    }

    @Throws(NotificationException::class)
    fun testJabber(jabber: String) {
        // The Jabber test template gets an empty model.
        val root = hashMapOf<String, Any?>()
        sendJabber(jabber, jabberSettingsTestTemplateName, root)
    }

    /**
     * Yields zero or one attachment: an empty list when the service has no icon, otherwise the
     * icon converted at an 80-pixel width hint (non-SVG icons pass through unchanged).
     */
    fun inlineServiceIcon(service: FMService): List<FMIcon> = listOf(service.icon).filterNotNull().map{ imageConverter.convert(it, 80.0f)}

    @Throws(NotificationException::class)
    open fun sendEmail(userName: String?, email: String, template: EmailNotificationTemplate, root: Map<String, Any?>, files: List<FMIcon>) {
        // Subject and body are rendered from the same model, so both templates can use every key
        // the caller set.
        val subject = freemarkerRenderer.render(template.subjectTemplateName, root)
        val body = freemarkerRenderer.render(template.bodyTemplateName, root)
        emailNotificator.send(userName, email, subject, body, files, null)
    }

    @Throws(NotificationException::class)
    open fun sendJabber(jabber: String, templateName: String, root: Map<String, Any?>) {
        val body = freemarkerRenderer.render(templateName, root)
        jabberNotificator.send(jabber, body)
    }

    /**
     * These are initialized during construction, before any notification method can run, even
     * though they are declared after the methods.
     */
    private val invitation = EmailNotificationTemplate("invitation-subj.ftl", "invitation-body.ftl")
    private val registration = EmailNotificationTemplate("registration-subj.ftl", "registration-body.ftl")
    private val emailVerification = EmailNotificationTemplate("email-verification-subj.ftl", "email-verification-body.ftl")
    private val jabberVerificationTemplateName = "jabber-verification-body.ftl"
    private val passwordRestore = EmailNotificationTemplate("password-restore-subj.ftl", "password-restore-body.ftl")
    private val emailSettingsTest = EmailNotificationTemplate("email-test-subj.ftl", "email-test-body.ftl")
    private val jabberSettingsTestTemplateName = "jabber-test-body.ftl"
}

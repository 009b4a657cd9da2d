/*
 * Sends one HTML email over SMTP, building a fresh JavaMailSenderImpl on each call from the SMTP
 * settings read through api. send first checks that SMTP is enabled and, in debug mode, that the
 * recipient is in the allowed list. It then builds a multipart message with inline images and an
 * optional unsubscribe header. getJavaMailSender layers connection properties in a fixed order, so
 * later sources override earlier ones. Failures while sending are rethrown as
 * NotificationException, using the factory method that matches the kind of failure.
 */
package jetbrains.jetpass.notification

import com.sun.mail.smtp.SMTPAddressFailedException
import com.sun.mail.util.MailConnectException
import java.io.UnsupportedEncodingException
import javax.mail.MessagingException
import javax.mail.SendFailedException
import javax.mail.internet.MimeMessage
import jetbrains.jetpass.api.settings.SMTPSettings
import jetbrains.jetpass.dao.api.API
import mu.KLogging
import org.springframework.core.io.InputStreamSource
import org.springframework.mail.MailAuthenticationException
import org.springframework.mail.MailSendException
import org.springframework.mail.javamail.JavaMailSenderImpl
import org.springframework.mail.javamail.MimeMessageHelper

/**
 * SMTP implementation of {@link EmailNotificator}
 */
open class EmailNotificatorImpl : EmailNotificator {
    companion object : KLogging() {
        /**
         * Both timeouts are in milliseconds: 30 * 1000 = 30000, or 30 seconds, applied per
         * protocol in getJavaMailSender.
         */
        val DEFAULT_CONNECTION_TIMEOUT = 30 * 1000
        val DEFAULT_TIMEOUT = 30 * 1000
    }

    /**
     * Must be assigned before send runs: api is read on every smtpSettings access, and
     * sslContextFactory is read in getJavaMailSender.
     */
    lateinit var sslContextFactory: SMTPSSLContextFactory
    lateinit var api: API
    /**
     * Starts true, so with the default empty debugModeEmails every send is skipped until debugMode
     * is set to 'false' or addresses are added.
     */
    private var _debugMode: Boolean = true

    /**
     * String property to setup debug mode.
     * Any property value except 'false' configure this property to true.
     * this configuration parameter controls allowing to send emails to debugModeEmails list during testing process
     */
    var debugMode: String by DebugModeProperty(EmailNotificatorImpl::_debugMode)
    var debugModeEmails: Set<String> = HashSet()

    /**
     * A getter, not a stored value: each access goes through api.settingsDAO again.
     */
    val smtpSettings: SMTPSettings get() = api.settingsDAO.smtpSettings

    @Throws(NotificationException::class)
    override fun send(userName: String?, email: String, subject: String, body: String, files: List<FMIcon>, unsubscribeURL: String?) {
        // Disabled SMTP is an error for callers, unlike the debug filter below, which returns
        // without throwing.
        if (!smtpSettings.isEnabled) {
            logger.info {"Email notifications are disabled. Skip notification \"$subject\""}
            throw NotificationException.smtpDisabled()
        }
        // A recipient outside the allowed list is only logged at debug level, and the caller sees
        // a normal return.
        if (_debugMode && !debugModeEmails.contains(email)) {
            val errMsg = "Email $email is not in the list of allowed email addresses $debugModeEmails."
            logger.debug { "$errMsg Skip notification \"$subject\"" }
            return
        }
        try {
            val mailSender: JavaMailSenderImpl = getJavaMailSender()
            val mimeMessage: MimeMessage = mailSender.createMimeMessage()
            // The multipart flag is needed for addInline below; setText with true marks the body
            // as HTML.
            val helper = MimeMessageHelper(mimeMessage, true)
            helper.setFrom(smtpSettings.from)
            helper.addTo(email, userName)
            helper.setSubject(subject)
            helper.setText(body, true)
            // Each icon becomes an inline part whose Content-ID is its id, so the HTML body can
            // refer to it as cid:id.
            files.forEach { helper.addInline(it.id, InputStreamSource() { it.inputStream }, it.contentType) }
            if (unsubscribeURL != null) mimeMessage.addHeader("List-Unsubscribe", "<$unsubscribeURL>")
            mailSender.send(mimeMessage)
        } catch (e: UnsupportedEncodingException) {
            throw NotificationException.smtpSendFailed(e.message, e)
        } catch (e: MessagingException) {
            throw NotificationException.smtpSendFailed(e.message, e)
        } catch (e: MailSendException) {
            // Only the first nested failure is classified, as a connect failure, a rejected known
            // address or a generic failure; with no nested failures, the outer message is used.
            val exception = e.messageExceptions?.firstOrNull()
            throw when (exception) {
                is MailConnectException -> NotificationException.smtpCantConnect(exception)
                is SendFailedException -> {
                    val cause = exception?.cause
                    when (cause) {
                        is SMTPAddressFailedException -> if (cause.address?.address != null) {
                            NotificationException.smtpInvalidAddress(cause.address.address, e)
                        } else {
                            NotificationException.smtpSendFailed(exception?.message, e)
                        }
                        else -> NotificationException.smtpSendFailed(exception?.message, e)
                    }
                }
                else -> exception?.let { NotificationException.smtpSendFailed(exception?.message, e) }
                        ?: NotificationException.smtpSendFailed(e.message, e)
            }
        } catch (e: MailAuthenticationException) {
            throw NotificationException.smtpAuthFailed(e)
        } catch (e: Exception) {
            // Anything else thrown while building or sending, runtime errors included, becomes a
            // generic send failure.
            throw NotificationException.smtpSendFailed(e.message, e)
        }
    }

    protected fun getJavaMailSender(): JavaMailSenderImpl {
        val mailSender = JavaMailSenderImpl()
        mailSender.host = smtpSettings.host
        mailSender.port = smtpSettings.port
        // Credentials are set only when present; a null login or password leaves the sender's own
        // value unchanged.
        smtpSettings.login?.let {
            mailSender.username = it
        }
        smtpSettings.password?.let {
            mailSender.password = it
        }
        mailSender.defaultEncoding = "UTF-8"
        // An unrecognised protocol name gives null, and then none of the protocol, timeout, TLS or
        // socket-factory properties below are set.
        val protocol: SMTPSettings.Protocol? = SMTPSettings.Protocol.fromName(smtpSettings.protocol)
        protocol?.let {
            val protocolValue = protocol.value
            mailSender.protocol = protocolValue
            val props = mailSender.javaMailProperties
            props.put("mail.$protocolValue.connectiontimeout", DEFAULT_CONNECTION_TIMEOUT)
            props.put("mail.$protocolValue.timeout", DEFAULT_TIMEOUT)
            //added system properties
            val systemProperties = System.getProperties()
            systemProperties.stringPropertyNames().forEach({
                if (it?.startsWith("mail.") ?: false) {
                    props.put(it, systemProperties.getProperty(it))
                }
            })
            // Set after the copied system properties, so STARTTLS is enabled and required even if
            // those say otherwise.
            if (protocol == SMTPSettings.Protocol.SMTP_TLS) {
                props.put("mail.smtp.starttls.enable", "true")
                props.put("mail.smtp.starttls.required", "true")
            }
            val sslContext = sslContextFactory.getContext()
            sslContext?.let {
                props.put("mail.$protocolValue.ssl.socketFactory", sslContext.socketFactory)
            }
            // Runs last, so protocol-specific settings can override any property put earlier.
            protocol.processProps(props)
        }
        return mailSender
    }
}

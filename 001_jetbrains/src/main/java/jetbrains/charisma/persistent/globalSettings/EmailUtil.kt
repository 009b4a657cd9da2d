/*
 * Sends a test email or Jabber message and completes a suspended JAX-RS response once delivery is
 * reported. Each function gets a sender and registers a listener whose success and failure
 * callbacks resume the AsyncResponse. It then aborts the request's transactional session and
 * renders the test templates for the logged-in user inside a transient-store transaction before
 * sending. The HTTP request is finished by the listener callback, not by the function returning.
 */
package jetbrains.charisma.persistent.globalSettings

import jetbrains.exodus.database.transactional
import java.nio.charset.StandardCharsets

import javax.ws.rs.BadRequestException
import javax.ws.rs.container.AsyncResponse
import javax.ws.rs.container.Suspended
import javax.ws.rs.core.Context
import javax.ws.rs.core.Response

import jetbrains.charisma.main.ConfigurationUtil
import jetbrains.charisma.main.SingleSmtpAdressWrapper
import jetbrains.charisma.notifications.mail.MailMessageBuilder
import jetbrains.charisma.notifications.mail.MailingServiceImpl
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.plugins.IPlainTextUtil
import jetbrains.mps.webr.rpc.rest.filter.runtime.TransactionalResourceFilter
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.notifications.JabberConnectionConfigurator
import jetbrains.youtrack.api.notifications.JabberSendListenerFactory
import jetbrains.youtrack.api.notifications.MailSendListenerFactory
import jetbrains.youtrack.api.notifications.NotificationProvider
import jetbrains.youtrack.api.notifications.YoutrackJabberService

import org.glassfish.jersey.server.ContainerRequest
import org.springframework.mail.MailSendException
import org.springframework.mail.SimpleMailMessage
import org.springframework.mail.javamail.JavaMailSenderImpl
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor

/**
 * The mail sender and mailing service are built fresh on each call rather than taken from the
 * ServiceLocator.
 */
fun sendEmail(response: AsyncResponse, testData: EmailTestData, request : ContainerRequest) {
    // Without a recipient the request is rejected with BadRequestException before anything is
    // built or sent.
    if (testData.testEmail != null) {
        val defaultMsg = SimpleMailMessage()
        val mailSender = JavaMailSenderImpl().apply {
            defaultEncoding = StandardCharsets.UTF_8.displayName()
            // Configures both the sender and defaultMsg, and defaultMsg then becomes the service's
            // template message.
            ConfigurationUtil.configureMailSender(this, defaultMsg, null)
        }

        val mailingService = MailingServiceImpl().apply {
            setTaskExecutor(ServiceLocator.getBean("notificationsTaskExecutor") as ThreadPoolTaskExecutor)
            setTemplateMessage(defaultMsg)
            setMailSender(mailSender)
            // init runs only after the executor, template message and sender are all set.
            init()
        }

        // The lambda's body ignores its receiver and resumes the captured response with a 200 JSON
        // entity, so both outcomes reach the client through succeeded and errorMessage, not
        // through the HTTP status.
        val resumeWithStatus: AsyncResponse.(EmailTestData) -> Boolean = { status : EmailTestData -> response.resume(Response.ok(status).type("application/json").build()) }
        val mailSendListenerFactory = ServiceLocator.getBean("mailSendListenerFactory") as MailSendListenerFactory

        val mailSendListener = mailSendListenerFactory.createContainerAwareListener({
            testData.succeeded = true
            response.resumeWithStatus(testData)
        }, { exception ->
            testData.succeeded = false
            // For a MailSendException the per-message exceptions are joined with joinToString's
            // default ", " separator. Any other exception contributes only its message, which may
            // be null.
            val message = if(exception is MailSendException) exception.messageExceptions.joinToString() else exception.message
            testData.errorMessage = message
            response.resumeWithStatus(testData)
        });

        // The address and personal name are parsed from the settings' from string once, outside
        // the transaction.
        val smtpAddressWrapper = SingleSmtpAdressWrapper().apply { parse(testData.settings.from) }
        val siteUrl = GlobalSettings().systemSettings.baseUrl
        // Ends the request's session before rendering opens its own transactional block on the
        // transient store.
        TransactionalResourceFilter.abortSession(request)
        DnqUtils.getTransientStore().transactional {
            val notificationProvider = ServiceLocator.getBean("notificationProvider") as NotificationProvider
            // Subject and body come from two separate templates, rendered for the same user and
            // site URL.
            val subject = notificationProvider.getTestMessage(loggedInUser, siteUrl, testData.subjectTemplateId)
            val body = notificationProvider.getTestMessage(loggedInUser, siteUrl, testData.bodyTemplateId)
            MailMessageBuilder(mailSendListener).apply {
                this.setService(mailingService)
                this.addTo(testData.testEmail, null)
                this.setFrom(smtpAddressWrapper.getAddress(), smtpAddressWrapper.getPersonal())
                this.setSubject(subject)

                val plainTextUtil = ServiceLocator.getBean("plainTextUtil") as IPlainTextUtil
                // The message carries both a plain-text conversion of the rendered body and the
                // rendered body itself.
                this.setText(plainTextUtil.toPlainText(body), body)
            }.send()
        }
    } else {
        throw BadRequestException()
    }
}

/**
 * When resetConnection is true, a dedicated Jabber connection is created, configured and
 * disconnected in both callbacks. When it is false, the shared jabberService bean is used and its
 * connection is left open.
 */
fun sendJabber(@Suspended response: AsyncResponse, testData: JabberTestData, @Context request : ContainerRequest, resetConnection: Boolean = false) {
    val jabberService = if (resetConnection) {
        val bean = ServiceLocator.getBean("jabberConfigurator") as JabberConnectionConfigurator
        val service = bean.create()
        ConfigurationUtil.configureJabberSender(service)
        service
    } else {
        ServiceLocator.getBean("jabberService") as YoutrackJabberService
    }

    // Does nothing unless resetConnection is true, so the shared service is never disconnected.
    val resetConnectionOptional = { if(resetConnection) (ServiceLocator.getBean("jabberConfigurator") as JabberConnectionConfigurator).disconnect(jabberService) }

    val jabberSendListenerFactory = ServiceLocator.getBean("jabberSendListenerFactory") as JabberSendListenerFactory

    val jabberSendListener = jabberSendListenerFactory.createContainerAwareListener({
        resetConnectionOptional()
        response.resume(Response.ok().build())
    }, { exception ->
        resetConnectionOptional()
        // A failure resumes with a BadRequestException wrapping the send error, whereas the email
        // path always answers 200 with a status body.
        response.resume(BadRequestException(exception.message, exception))
    });

    val siteUrl = GlobalSettings().systemSettings.baseUrl
    // The same order as sendEmail applies: the request session is aborted, then the template is
    // rendered and sent inside a transient-store transaction.
    TransactionalResourceFilter.abortSession(request)
    DnqUtils.getTransientStore().transactional {
        val notificationProvider = ServiceLocator.getBean("notificationProvider") as NotificationProvider
        val jabberBody = notificationProvider.getTestMessage(loggedInUser, siteUrl, testData.jabberTemplateId)
        jabberService.send(testData.testJabberAccount, jabberBody, jabberSendListener)
    }
}

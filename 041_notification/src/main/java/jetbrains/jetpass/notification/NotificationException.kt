/*
 * Defines an unchecked exception that carries a fixed `code` string alongside a readable message.
 * The companion factories each build one kind of failure for SMTP, Jabber or template rendering,
 * so callers can branch on `code` instead of parsing text.
 */
package jetbrains.jetpass.notification

import com.sun.mail.util.MailConnectException

import org.springframework.mail.MailAuthenticationException

class NotificationException : RuntimeException {

  /**
   * Stable identifier such as `notification_smtp_disabled`, set by either constructor.
   */
  val code: String

  constructor(code: String, message: String) : super(message) {
    this.code = code
  }

  constructor(code: String, message: String, cause: Throwable) : super(message, cause) {
    this.code = code
  }

  companion object {
    fun smtpDisabled(): NotificationException {
      return NotificationException("notification_smtp_disabled", "Email notifications are disabled")
    }

    fun smtpSendFailed(message: String?, cause: Throwable): NotificationException {
      // A null message falls back to a generic text while keeping the cause.
      val s = message ?: "Cannot send email"
      return NotificationException("notification_smtp_send_failed", s, cause)
    }

    fun smtpInvalidAddress(address: String, cause: Throwable): NotificationException {
      return NotificationException("notification_smtp_invalid_address", "Address $address is not found on the receiving server", cause)
    }

    fun smtpAuthFailed(cause: MailAuthenticationException): NotificationException {
      return NotificationException("notification_smtp_auth_failed", "SMTP server does not authorize Hub to send email", cause)
    }

    fun smtpCantConnect(cause: MailConnectException): NotificationException {
      // Reuses the connection error's own message when it has one.
      val message = cause.message ?: "Cannot connect to SMTP server"
      return NotificationException("notification_smtp_connection_failed", message, cause)
    }

    fun jabberDisabled(): NotificationException {
      return NotificationException("notification_jabber_disabled", "Jabber notifications are disabled")
    }
    fun jabberSendFailed(cause: Exception): NotificationException {
      // Reuses the cause's message when it has one, so connection or login details reach the
      // caller.
      val message = cause.message ?: "Cannot send jabber"
      return NotificationException("notification_jabber_send_failed", message, cause)
    }

    fun notificationRenderFailed(cause: Throwable): NotificationException {
      return NotificationException("notification_template_render_failed", "Cannot render email to send", cause)
    }
  }
}

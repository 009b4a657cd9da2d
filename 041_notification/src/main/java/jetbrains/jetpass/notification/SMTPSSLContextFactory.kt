package jetbrains.jetpass.notification

import javax.net.ssl.SSLContext

/**
 * Supplies the SSL context for SMTP connections. Null leaves JavaMail's default socket factory in
 * effect.
 */
interface SMTPSSLContextFactory {
    fun getContext(): SSLContext?
}

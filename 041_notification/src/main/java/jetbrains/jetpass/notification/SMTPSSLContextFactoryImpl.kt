package jetbrains.jetpass.notification

import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * The SSL context of the connections to the mail server, made once: it trusts the certificates of
 * the JVM's trust store (the javax.net.ssl.trustStore settings of the start, else the JVM's own).
 * The service keeps no trusted certificates of its own for mail, so nothing else is added.
 */
class SMTPSSLContextFactoryImpl : SMTPSSLContextFactory {

    private val sslContext: SSLContext by lazy {
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trust.init(null as KeyStore?)
        SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }
    }

    override fun getContext(): SSLContext? = sslContext
}

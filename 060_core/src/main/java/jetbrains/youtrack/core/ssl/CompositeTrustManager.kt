/*
 * Combines two X.509 trust managers so that a certificate chain is accepted if either of them
 * accepts it. Each check tries delegate1 first and asks delegate2 only when delegate1 throws a
 * CertificateException, and it rejects the chain only after both have failed. Server checks log
 * delegate1's failure at error level before they try delegate2, while client checks log both
 * failures only once both have failed.
 */
package jetbrains.youtrack.core.ssl

import java.security.cert.CertificateException
import java.security.cert.X509Certificate

import javax.net.ssl.X509TrustManager

import mu.KLogging

class CompositeTrustManager(private val delegate1: X509TrustManager,
                            private val delegate2: X509TrustManager) : X509TrustManager {
    companion object : KLogging()

    /**
     * Returns the two delegates' issuer arrays joined into one, keeping any duplicates between
     * them.
     */
    override fun getAcceptedIssuers() = delegate1.acceptedIssuers.plus(delegate2.acceptedIssuers)

    override fun checkServerTrusted(certChain: Array<out X509Certificate>, authType: String) {
        checkST(delegate1, certChain, authType)?.let { e1 ->
            logger.error("checkServerTrusted using $delegate1 failed", e1)
            checkST(delegate2, certChain, authType)?.let { e2 ->
                logger.error("checkServerTrusted using $delegate2 failed", e2)
                throw CertificateException("Non of the delegates checked the chain successfully")
            }
        }
    }

    /**
     * Returns the exception instead of throwing it, so the caller can fall back to the other
     * delegate. Exceptions of other types still propagate.
     */
    private fun checkST(delegate: X509TrustManager, certChain: Array<out X509Certificate>, authType: String): CertificateException? {
        return try {
            delegate.checkServerTrusted(certChain, authType)
            null
        } catch (e: CertificateException) {
            logger.debug("checkServerTrusted using $delegate failed", e)
            e
        }
    }

    override fun checkClientTrusted(certChain: Array<out X509Certificate>, authType: String) {
        checkCT(delegate1, certChain, authType)?.let { e1 ->
            checkCT(delegate2, certChain, authType)?.let { e2 ->
                logger.error("checkClientTrusted using $delegate1 failed", e1)
                logger.error("checkClientTrusted using $delegate2 failed", e2)
                throw CertificateException("None of the delegates checked the chain successfully")
            }
        }
    }

    /**
     * Works like checkST, but for client chains.
     */
    private fun checkCT(delegate: X509TrustManager, certChain: Array<out X509Certificate>, authType: String): CertificateException? {
        return try {
            delegate.checkClientTrusted(certChain, authType)
            null
        } catch (e: CertificateException) {
            logger.debug("checkClientTrusted using $delegate failed", e)
            e
        }
    }
}

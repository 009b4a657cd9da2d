/*
 * Adapts a java.security X509Certificate to ClientCertificate, passing each member to the
 * certificate's subject DN or to the thumbprint and extractSubjectDnRdn extensions.
 */
package jetbrains.jetpass.auth.module.dnq.authentication.certificate

import java.security.cert.X509Certificate

import jetbrains.jetpass.core.security.cert.extractSubjectDnRdn
import jetbrains.jetpass.core.security.cert.thumbprint

class X509ClientCertificate(val certificate: X509Certificate) : ClientCertificate {
    override val subjectDN: String get() = certificate.subjectDN.name

    override fun thumbprint(): String = certificate.thumbprint()

    override fun extractSubjectDnRdn(rdn: String): String? = certificate.extractSubjectDnRdn(rdn)
}

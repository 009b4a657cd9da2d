/*
 * Credentials for logging in with a client certificate, together with the login context; toString
 * shows only the certificate's subject DN.
 */
package jetbrains.jetpass.auth.module.dnq.authentication

import jetbrains.jetpass.api.authority.module.Credentials
import jetbrains.jetpass.api.authority.module.LoginContext
import jetbrains.jetpass.auth.module.dnq.authentication.certificate.ClientCertificate

class CertificateCredentials(val certificate: ClientCertificate, override val context: LoginContext) : Credentials {
    override fun toString(): String {
        return "[subjectDN: ${certificate.subjectDN}]"
    }
}

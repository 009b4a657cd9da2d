package jetbrains.jetpass.rest.common

import java.io.ByteArrayInputStream
import java.net.URLDecoder
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import javax.servlet.http.HttpServletRequest
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.LoginContext
import jetbrains.jetpass.auth.module.dnq.authentication.CertificateCredentials
import jetbrains.jetpass.auth.module.dnq.authentication.certificate.X509ClientCertificate
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.spring.SpringUtils

private val daoContainer: JetPassDAOContainer by SpringUtils.bean()

/**
 * The client certificate that the TLS-terminating proxy passed on in the certificate header of the
 * client certificate settings, as PEM (URL-encoded, or with its line breaks turned into spaces).
 * Only a request that came over HTTPS is accepted.
 */
fun HttpServletRequest.deserializeCertificateHeader(): X509Certificate {
    if (!isSecure) {
        throw ClientCertificateRequestException.ClientCertificateRequestNoHttpsException()
    }
    val headerName = daoContainer.settingsDAO.clientCertAuthSettings.certificateHeader
    val value = getHeader(headerName)
    if (value.isNullOrBlank()) {
        throw ClientCertificateRequestException.ClientCertificateRequestHeaderEmptyException(headerName)
    }
    return try {
        val pem = if (value.contains('%')) URLDecoder.decode(value, Charsets.UTF_8.name()) else value
        val base64 = pem
            .replace("-----BEGIN CERTIFICATE-----", "")
            .replace("-----END CERTIFICATE-----", "")
            .filterNot { it.isWhitespace() }
        CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(Base64.getDecoder().decode(base64))) as X509Certificate
    } catch (e: Exception) {
        throw ClientCertificateRequestException("Cannot read the client certificate from the header \"$headerName\"", e)
    }
}

/**
 * Logs in with the client certificate of the request, through the auth modules that accept
 * certificates; gives the user details the login used.
 */
fun loginWithCertificate(request: HttpServletRequest): UserDetails {
    val certificate = X509ClientCertificate(request.deserializeCertificateHeader())
    val context = LoginContext.Basic(request.remoteAddr, request.getHeader("User-Agent"), request.getParameter("client_id"))
    return daoContainer.jetPassAuthModuleDAO.login(CertificateCredentials(certificate, context), false)
}

package jetbrains.jetpass.rest.saml

import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.Date
import java.util.concurrent.TimeUnit
import javax.security.auth.x500.X500Principal
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.opensaml.xml.security.x509.BasicX509Credential

/**
 * Builds the credential the SAML responses are signed with: the private key, presented with the
 * given certificate.
 */
class BasicX509CredentialBuilder(val certificate: X509Certificate, val privateKey: PrivateKey) {
    fun build(): BasicX509Credential = BasicX509Credential().apply {
        entityCertificate = certificate
        privateKey = this@BasicX509CredentialBuilder.privateKey
        publicKey = certificate.publicKey
    }
}

/**
 * A self-signed certificate (SHA256withRSA, a new 2048-bit RSA key) of the given subject, valid
 * from now for the given number of days.
 */
fun generateX509Certificate(subject: X500Principal, validDays: Int): X509Certificate {
    val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    val now = System.currentTimeMillis()
    val builder = JcaX509v3CertificateBuilder(
            subject,
            BigInteger(64, SecureRandom()),
            Date(now),
            Date(now + TimeUnit.DAYS.toMillis(validDays.toLong())),
            subject,
            keyPair.public)
    val signer = JcaContentSignerBuilder("SHA256withRSA").build(keyPair.private)
    return JcaX509CertificateConverter().getCertificate(builder.build(signer))
}

/**
 * Decodes a Base64 PKCS#8 RSA private key; PEM armour and line breaks are ignored.
 */
fun decodeRSAPrivateKey(encoded: String): PrivateKey {
    val base64 = encoded.lineSequence().filterNot { it.startsWith("-----") }.joinToString("").filterNot { it.isWhitespace() }
    return KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)))
}

/**
 * The home URL of this service, where a logout without a SAML request ends. Read inside a
 * transaction.
 */
val redirectToServiceHomeUrl: String
    get() = XdRoots.rootService.homeUrl ?: throw IllegalStateException("Home URL of the service is not set")

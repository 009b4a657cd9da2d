package jetbrains.jetpass.userManagement.persistence.dnq.oauth

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.xdRequiredLongProp
import kotlinx.dnq.xdRequiredStringProp
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * A key pair the service signs with: DSA for its access tokens, RSA for OpenID Connect ID tokens.
 * Each algorithm has its versions; the latest one signs. Made on first use.
 */
class XdKey(entity: Entity) : XdUUIDObject(entity) {
    /** "DSA" or "RSA". */
    var algorithm: String by xdRequiredStringProp()

    /** The version of the key: a token names the version it was signed with. */
    var version: Long by xdRequiredLongProp()

    /** The X.509 encoding of the public key, in Base64. */
    var publicKeyB64String: String by xdRequiredStringProp()

    /** The PKCS #8 encoding of the private key, in Base64. */
    private var privateKeyB64String: String by xdRequiredStringProp(dbName = "privateKey")

    val publicKey: PublicKey
        get() = KeyFactory.getInstance(algorithm).generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyB64String)))

    val privateKey: PrivateKey
        get() = KeyFactory.getInstance(algorithm).generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKeyB64String)))

    /** The signature of the data with the private key ([signatureAlgorithm]). */
    fun sign(data: ByteArray): ByteArray {
        val signature = Signature.getInstance(signatureAlgorithm(algorithm))
        signature.initSign(privateKey)
        signature.update(data)
        return signature.sign()
    }

    /** True if [signature] is the signature of the data by this key. */
    fun verify(data: ByteArray, signature: ByteArray): Boolean {
        val verifier = Signature.getInstance(signatureAlgorithm(algorithm))
        verifier.initVerify(publicKey)
        verifier.update(data)
        return verifier.verify(signature)
    }

    companion object : XdUUIDObjectNaturalEntityType<XdKey>("JPKey") {
        const val DSA = "DSA"
        const val RSA = "RSA"
        const val DSA_SIGNATURE_ALGORITHM = "SHA256withDSA"
        const val RSA_SIGNATURE_ALGORITHM = "SHA256withRSA"
        private const val DSA_KEY_SIZE = 2048
        private const val RSA_KEY_SIZE = 2048

        fun signatureAlgorithm(algorithm: String): String = when (algorithm) {
            DSA -> DSA_SIGNATURE_ALGORITHM
            RSA -> RSA_SIGNATURE_ALGORITHM
            else -> throw IllegalArgumentException("Unknown key algorithm $algorithm")
        }

        /** The latest DSA key, made if there is none. */
        @get:JvmName("dsaKeyValue")
        val dsaKey: XdKey get() = latest(DSA, DSA_KEY_SIZE)

        fun getDsaKey(): XdKey = dsaKey

        /** The latest RSA key, made if there is none. */
        @get:JvmName("rsaKeyValue")
        val rsaKey: XdKey get() = latest(RSA, RSA_KEY_SIZE)

        fun getRsaKey(): XdKey = rsaKey

        /** The key of the algorithm and version, or null. */
        fun find(algorithm: String, version: Long): XdKey? =
                all().query(XdKey::algorithm eq algorithm).asSequenceOfKeys().firstOrNull { it.version == version }

        /** Makes a new version of the key of the algorithm; tokens signed with older versions stay valid. */
        fun renew(algorithm: String): XdKey {
            val size = if (algorithm == DSA) DSA_KEY_SIZE else RSA_KEY_SIZE
            val next = (all().query(XdKey::algorithm eq algorithm).asSequenceOfKeys().maxOfOrNull { it.version } ?: 0L) + 1
            return generate(algorithm, size, next)
        }

        private fun latest(algorithm: String, size: Int): XdKey =
                all().query(XdKey::algorithm eq algorithm).sortedBy(XdKey::version, asc = false).firstOrNull()
                        ?: generate(algorithm, size, 1L)

        private fun generate(algorithm: String, size: Int, version: Long): XdKey {
            val generator = KeyPairGenerator.getInstance(algorithm)
            generator.initialize(size)
            val pair = generator.generateKeyPair()
            return new {
                this.algorithm = algorithm
                this.version = version
                this.publicKeyB64String = Base64.getEncoder().encodeToString(pair.public.encoded)
                this.privateKeyB64String = Base64.getEncoder().encodeToString(pair.private.encoded)
            }
        }

        private fun kotlinx.dnq.query.XdQuery<XdKey>.asSequenceOfKeys(): Sequence<XdKey> = this.asSequence()
    }
}

package jetbrains.jetpass.auth.module.dnq.authentication.certificate

/**
 * A certificate a client presented to log in with.
 */
interface ClientCertificate {
    /** The distinguished name of the subject. */
    val subjectDN: String

    /** The fingerprint that identifies the certificate. */
    fun thumbprint(): String

    /** The value of one relative distinguished name of the subject (e.g. "CN"); null if it has none. */
    fun extractSubjectDnRdn(rdn: String): String?
}

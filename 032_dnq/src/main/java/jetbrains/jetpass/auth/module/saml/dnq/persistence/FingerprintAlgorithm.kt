/*
 * Lists the accepted certificate fingerprint hash algorithms, each with its lowercase name.
 */
package jetbrains.jetpass.auth.module.saml.dnq.persistence

enum class FingerprintAlgorithm(val algorithm: String) {
    SHA1("sha1"), SHA256("sha256"), SHA384("sha384"), SHA512("sha512")
}

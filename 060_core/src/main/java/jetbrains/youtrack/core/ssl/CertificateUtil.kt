/*
 * Builds a label for a certificate's public key, such as "RSA(2048)", by upper-casing the
 * algorithm name and, for DSA or RSA, appending the key's bit length.
 */
package jetbrains.youtrack.core.ssl

import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.security.interfaces.DSAPublicKey
import java.security.interfaces.RSAPublicKey

fun Certificate.getPublicKeyAlgorithm(): String {
    return if (this is X509Certificate) {
        val alg = this.publicKey.algorithm.toUpperCase()
        // DSA reports the bit length of prime p and RSA that of the modulus; other algorithms like
        // EC get no suffix, and non-X.509 certificates give "Unknown".
        alg + when (alg) {
            "DSA" -> "(${(this.publicKey as DSAPublicKey).params.p.bitLength()})"
            "RSA" -> "(${(this.publicKey as RSAPublicKey).modulus.bitLength()})"
            else -> ""
        }
    } else {
        "Unknown"
    }
}

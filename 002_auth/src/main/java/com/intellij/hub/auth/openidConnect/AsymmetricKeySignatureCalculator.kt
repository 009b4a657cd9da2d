package com.intellij.hub.auth.openidConnect

import java.security.PrivateKey
import java.security.Signature

/**
 * Signs JSON Web Tokens with a private key.
 *
 * @param alg the JWS algorithm name written to the token header, e.g. "RS256"
 * @param kid the id of the key, by which a verifier finds the public key in the key set
 * @param signatureAlgorithm the Java signature algorithm of [alg], e.g. "SHA256withRSA"
 */
class AsymmetricKeySignatureCalculator(
        val alg: String,
        val kid: String,
        private val signatureAlgorithm: String,
        private val privateKey: PrivateKey
) {
    fun sign(data: ByteArray): ByteArray {
        val signature = Signature.getInstance(signatureAlgorithm)
        signature.initSign(privateKey)
        signature.update(data)
        return signature.sign()
    }
}

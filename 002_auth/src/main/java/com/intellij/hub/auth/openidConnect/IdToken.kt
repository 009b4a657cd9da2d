package com.intellij.hub.auth.openidConnect

import java.net.URI
import java.util.Date

/**
 * An OpenID Connect ID token (OpenID Connect Core, section 2): a JSON Web Token about the user's
 * authentication, signed by the issuer. The subject's claims are written along with the token's.
 */
class IdToken(
        val sub: UserInfo,
        val iss: URI,
        val aud: Array<String>,
        val exp: Date,
        val iat: Date,
        val authTime: Date? = null,
        val nonce: String? = null,
        val atHash: String? = null,
        val cHash: String? = null
) {
    /**
     * The compact JWS serialization (RFC 7515, section 7.1): header, claims and signature, each
     * Base64url-encoded and joined by dots.
     */
    fun signAndEncode(calculator: AsymmetricKeySignatureCalculator): String {
        val header = jsonObject("alg" to calculator.alg, "kid" to calculator.kid, "typ" to "JWT")
        val claims = jsonObject(
                "iss" to iss.toASCIIString(),
                // A single audience is written as a string, as the specification allows.
                "aud" to (if (aud.size == 1) aud[0] else aud.toList()),
                "exp" to exp.toNumericDate(),
                "iat" to iat.toNumericDate(),
                "auth_time" to authTime?.toNumericDate(),
                "nonce" to nonce,
                "at_hash" to atHash,
                "c_hash" to cHash,
                *sub.claims()
        )
        val signingInput = header.toByteArray(Charsets.UTF_8).toBase64URL() + "." + claims.toByteArray(Charsets.UTF_8).toBase64URL()
        return signingInput + "." + calculator.sign(signingInput.toByteArray(Charsets.US_ASCII)).toBase64URL()
    }
}

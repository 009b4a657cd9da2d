package com.intellij.hub.auth.openidConnect

import java.math.BigInteger

/**
 * A public JSON Web Key (RFC 7517) that verifiers check the issuer's signatures with.
 */
abstract class JsonWebKey(val kty: String, val use: String, val alg: String, val kid: String) {

    internal open fun members(): Array<Pair<String, Any?>> = arrayOf("kty" to kty, "use" to use, "alg" to alg, "kid" to kid)

    fun toJsonString(): String = jsonObject(*members())
}

/**
 * A public RSA key: its modulus [n] and public exponent [e] (RFC 7518, section 6.3.1).
 */
class RSAJsonWebPublicKey(use: String, alg: String, kid: String, val n: BigInteger, val e: BigInteger) : JsonWebKey("RSA", use, alg, kid) {

    override fun members(): Array<Pair<String, Any?>> = arrayOf(*super.members(), "n" to n.toBase64URL(), "e" to e.toBase64URL())
}

/**
 * The JSON Web Key Set (RFC 7517, section 5) the issuer publishes.
 */
class JsonWebKeySet(val keys: List<JsonWebKey>) {

    fun toJsonString(): String = "{\"keys\":[" + keys.joinToString(",") { it.toJsonString() } + "]}"
}

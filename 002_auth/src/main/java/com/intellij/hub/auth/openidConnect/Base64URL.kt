package com.intellij.hub.auth.openidConnect

import java.math.BigInteger
import java.util.Base64

/**
 * Base64url encoding without padding (RFC 7515, section 2), as JSON Web Tokens and Keys use it.
 */
fun ByteArray.toBase64URL(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(this)

/**
 * The unsigned big-endian bytes of a positive integer in Base64url (RFC 7518, section 2).
 */
internal fun BigInteger.toBase64URL(): String {
    val bytes = toByteArray()
    // toByteArray adds a zero sign byte when the top bit is set; JWK values are unsigned.
    val unsigned = if (bytes.size > 1 && bytes[0] == 0.toByte()) bytes.copyOfRange(1, bytes.size) else bytes
    return unsigned.toBase64URL()
}

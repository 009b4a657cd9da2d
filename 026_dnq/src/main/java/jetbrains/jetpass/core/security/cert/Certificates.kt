package jetbrains.jetpass.core.security.cert

import java.security.MessageDigest
import java.security.cert.X509Certificate
import javax.naming.ldap.LdapName

/**
 * The SHA-1 fingerprint of the encoded certificate, as lower case hex digits.
 */
fun X509Certificate.thumbprint(): String {
    val digest = MessageDigest.getInstance("SHA-1").digest(encoded)
    return digest.joinToString("") { String.format("%02x", it) }
}

/**
 * The value of the relative distinguished name [rdn] (such as "CN" or "EMAILADDRESS") in the
 * subject; null if the subject has none. The type is matched ignoring case.
 */
fun X509Certificate.extractSubjectDnRdn(rdn: String): String? {
    val name = LdapName(subjectX500Principal.name)
    return name.rdns.firstOrNull { it.type.equals(rdn, ignoreCase = true) }?.value?.toString()
}

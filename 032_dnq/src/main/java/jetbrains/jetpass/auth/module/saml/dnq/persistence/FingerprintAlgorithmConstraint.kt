/*
 * Validates that a string property holds one of the FingerprintAlgorithm names, and supplies the
 * messages shown when it does not.
 */
package jetbrains.jetpass.auth.module.saml.dnq.persistence

import com.jetbrains.teamsys.dnq.database.PropertyConstraint

class FingerprintAlgorithmConstraint : PropertyConstraint<String>() {
    override fun isValid(value: String?): Boolean {
        // Null counts as valid. Matching is exact and case-sensitive, so "SHA256" fails while
        // "sha256" passes.
        if (value != null && FingerprintAlgorithm.values().none { it.algorithm == value }) {
            return false
        }
        return true
    }

    /**
     * Joins the allowed names with ", ", for example "... one of (sha1, sha256, sha384, sha512)
     * but was md5".
     */
    override fun getExceptionMessage(propertyName: String, propertyValue: String?): String {
        return "$propertyName should be valid fingerprint algorithm one of (" +
                "${FingerprintAlgorithm.values().joinToString { it.algorithm }}) but was $propertyValue"
    }

    override fun getDisplayMessage(propertyName: String, propertyValue: String?): String {
        return "should be one of [${FingerprintAlgorithm.values().joinToString { it.algorithm } }]"
    }
}

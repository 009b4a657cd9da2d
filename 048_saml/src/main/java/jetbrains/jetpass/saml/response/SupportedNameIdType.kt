package jetbrains.jetpass.saml.response

/**
 * The SAML 2.0 name identifier formats the identity provider answers with.
 */
enum class SupportedNameIdType(val uri: String) {
    EMAIL("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress"),
    UNSPECIFIED("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");

    companion object {
        /**
         * The type of the given format URI; null if the format is not supported.
         */
        fun fromUri(uri: String): SupportedNameIdType? = values().firstOrNull { it.uri == uri }
    }
}

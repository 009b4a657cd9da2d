/*
 * Wraps SAML failures in the shared AuthenticationException and gives each one an error code. The
 * companion factories choose the code. A raw library error string, a library exception classified
 * by its type, and a failed authentication each get their own code, all prefixed with
 * hub-auth-saml.
 */
package jetbrains.jetpass.auth.module.saml.dnq.persistence

import com.onelogin.saml2.exception.SettingsException
import com.onelogin.saml2.exception.ValidationError

import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationException

class SamlAuthenticationException : AuthenticationException {

    constructor(code: String, message: String) : super(code, message)

    constructor(code: String, message: String, cause: Throwable) : super(code, message, cause)

    companion object {
        fun toAuthenticationException(javaSamlError: String): SamlAuthenticationException {
            return SamlAuthenticationException("hub-auth-saml-error", javaSamlError)
        }

        fun toAuthenticationException(cause: Exception): SamlAuthenticationException {
            // Branches are tried in order, and any unmatched type maps to hub-auth-saml-unknown.
            // When the exception message is null, the code is used as the message, and the
            // original exception is kept as the cause.
            val code = when (cause) {
                is SettingsException -> "hub-auth-saml-invalid-settings"
                is com.onelogin.saml2.exception.Error -> "hub-auth-saml-error"
                is ValidationError -> "hub-auth-saml-validation-error"
                else -> "hub-auth-saml-unknown"
            }
            return SamlAuthenticationException(
                code,
                cause.message ?: code,
                cause
            )
        }

        fun notAuthenticated(message: String?) =
                SamlAuthenticationException("hub-auth-saml-not-authenticated", message ?: "Identity provider did not authenticate you")
    }
}

/*
 * Maps each kind of OAuth request to its own family of validation exceptions, so shared validation
 * code can report parameter or scope problems without knowing which endpoint it serves. AUTH
 * builds OAuthClientValidationException errors and TOKEN builds OAuthTokenValidationException
 * errors.
 */
package jetbrains.jetpass.oauth2.server

import com.intellij.hub.auth.InvalidTokenScopeException
import com.intellij.hub.auth.OAuthClientValidationException
import com.intellij.hub.auth.OAuthTokenValidationException
import com.intellij.hub.auth.OAuthValidationException

enum class RequestType {
    AUTH {
        override fun missingParameter(name: String) = OAuthClientValidationException.missingParameter(name)

        override fun invalidScope(ex: InvalidTokenScopeException) =
            OAuthClientValidationException.invalidScope(ex.message)

        // The list is spread into a vararg array, so an empty list produces a call with no scope
        // arguments.
        override fun unknownScope(scopes: List<String>) = OAuthClientValidationException.unknownScope(*scopes.toTypedArray())

        override fun unlicensedScope(scope: String) = OAuthClientValidationException.userHasNoLicense(scope)
    },
    TOKEN {
        override fun missingParameter(name: String) = OAuthTokenValidationException.missingParameter(name)

        override fun invalidScope(ex: InvalidTokenScopeException) =
            OAuthTokenValidationException.invalidScope(ex.message)

        override fun unknownScope(scopes: List<String>) = OAuthTokenValidationException.unknownScope(*scopes.toTypedArray())

        override fun unlicensedScope(scope: String) = OAuthTokenValidationException.userHasNoLicense(scope)
    };
    
    /**
     * Each factory returns the common base type, so callers can throw the result without branching
     * on the constant.
     */
    abstract fun missingParameter(name: String) : OAuthValidationException

    abstract fun invalidScope(ex: InvalidTokenScopeException) : OAuthValidationException

    abstract fun unknownScope(scopes: List<String>) : OAuthValidationException

    abstract fun unlicensedScope(scope: String) : OAuthValidationException
}

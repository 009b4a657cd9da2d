/*
 * Describes an authentication failure as a code string with an optional developer message,
 * parameters and messages token. Companion factories name each known failure. Most set only a
 * code; a few also build a developer message from their argument.
 */
package jetbrains.jetpass.oauth.interactive

/**
 * No factory below sets params or messagesToken, so only direct constructor calls fill them.
 */
class AuthError(val code: String, val developerMessage: String? = null, val params: Map<String, String>? = null, val messagesToken: String? = null) {

    companion object {
        fun cantRestoreFederatedState(): AuthError =
            AuthError("hub-auth-federated-cant-restore-state")

        fun unresolvedAuthProvider(moduleId: String): AuthError =
            AuthError("hub-auth-federated-unresolved-provider", "Unknown federated authentication module (like Google or GitHub) with ID $moduleId.")

        fun authUnsupported(moduleName: String): AuthError =
            AuthError("hub-auth-federated-auth-unsupported", "$moduleName doesn't support federated authentication")

        fun guestDisabled(): AuthError =
            AuthError(code = "hub-auth-guest-disabled")

        /**
         * A null message leaves developerMessage null, the same as the default.
         */
        fun licenseRestriction(message: String?): AuthError =
            AuthError(code = "hub-auth-license", developerMessage = message)

        fun registrationDisabled(): AuthError =
            AuthError(code = "hub-auth-registration-disabled")

        fun emptyUsername(): AuthError =
            AuthError(code = "hub-auth-empty-username")

        fun emptyPassword(): AuthError =
            AuthError(code = "hub-auth-empty-password")

        /**
         * A null message leaves developerMessage null, just as licenseRestriction does.
         */
        fun authFailed(message: String?): AuthError =
            AuthError(code = "hub-auth-failed", developerMessage = message)

        fun emailVerificationFailed(): AuthError =
            AuthError(code = "hub-auth-email-verification-failed")

        fun verifiedEmailHasChanged(): AuthError =
            AuthError(code = "hub-auth-email-verification-changed")

        /**
         * A non-null errorCode becomes the error code itself. A null one falls back to the generic
         * recaptcha code, and the message then reads: error "null".
         */
        fun reCaptchaVerificationFailed(errorCode: String?): AuthError =
            AuthError(errorCode ?: "hub-auth-recaptcha-failed", "ReCAPTCHA validation failed with error \"$errorCode\"")
    }
}

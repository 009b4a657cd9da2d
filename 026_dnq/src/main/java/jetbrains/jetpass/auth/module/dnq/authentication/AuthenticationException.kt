/*
 * Builds authentication failures that carry a code string and an optional map of message
 * parameters alongside the readable message. The companion factories fix the code and message text
 * for each known failure. The read-only variants also keep the exception that triggered them as
 * the cause. Two of the codes are exposed as constants, so callers can compare a caught
 * exception's code against them instead of parsing the message.
 */
package jetbrains.jetpass.auth.module.dnq.authentication

import jetbrains.jetpass.dao.api.DataAccessException

open class AuthenticationException : DataAccessException {
    /**
     * Use this when another exception caused the failure: message and cause go to the superclass,
     * and code and params are kept here. params defaults to null, so a failure with no
     * placeholders carries no map.
     */
    constructor(code: String, message: String?, cause: Throwable, params: Map<String, String>? = null) : super(message, cause) {
        this.code = code
        this.parameters = params
    }

    /**
     * Same as the constructor above, but with no cause.
     */
    constructor(code: String, message: String?, params: Map<String, String>? = null) : super(message) {
        this.code = code
        this.parameters = params
    }

    companion object {
        @JvmStatic
        fun cantCreateUserDisabled(): AuthenticationException {
            return AuthenticationException(
                    "hub-auth-cant-create-user-disabled",
                    "External authentication was successful but auto user creation is disabled. Can't create new Hub user."
            )
        }

        @JvmStatic
        fun userBanned(login: String): AuthenticationException {
            // The login goes both into the message and under the key login. For example,
            // userBanned("u1") gives the message "User u1 is banned" and the parameters
            // {login=u1}.
            return AuthenticationException("hub-auth-user-disabled", "User $login is banned", mapOf("login" to login))
        }

        @JvmStatic
        fun noLicense(message: String): AuthenticationException {
            return AuthenticationException("hub-auth-no-license", message)
        }

        @JvmStatic
        fun cantCreateUserReadonly(login: String, e: Exception): AuthenticationException {
            return AuthenticationException("hub-auth-ro-cant-create-user",
                    "Cannot create account for user $login because database is in read-only mode", e, mapOf("login" to login))
        }

        @JvmStatic
        fun cantCreateUserDetailsReadonly(login: String, moduleName: String, e: Exception): AuthenticationException {
            // The parameters carry two keys, moduleName and login, matching the two values placed
            // in the message.
            return AuthenticationException("hub-auth-ro-cant-create-user-details",
                    "Cannot add new login method ($moduleName) to user $login because database is in the read-only mode", e, mapOf("moduleName" to moduleName, "login" to login))
        }

        @JvmStatic
        fun cantCreateLoginResultsReadonly(login: String, e: Exception): AuthenticationException {
            return AuthenticationException("hub-auth-ro-cant-create-login-results",
                    "Cannot create login results for user $login because database is in the read-only mode", e, mapOf("login" to login))
        }

        @JvmStatic
        fun registrationDisabled(login: String, moduleName: String): AuthenticationException {
            // This literal equals REGISTRATION_DISABLED_CODE, so comparing a code with that
            // constant identifies this failure.
            return AuthenticationException("hub-auth-create-new-user-disabled",
                    "Cannot create account for user $login because for $moduleName user creation is denied", mapOf("moduleName" to moduleName, "login" to login))
        }

        @JvmStatic
        fun noAuthModules(): AuthenticationException {
            // Takes its code from the constant rather than a literal.
            return AuthenticationException(NO_AUTH_MODULES, "There are no applicable authentication modules enabled")
        }

        const val REGISTRATION_DISABLED_CODE = "hub-auth-create-new-user-disabled"
        const val NO_AUTH_MODULES = "hub-auth-no-auth-modules"
    }
}

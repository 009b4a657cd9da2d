package jetbrains.jetpass.userManagement.persistence.password

import jetbrains.jetpass.dao.api.DataAccessException

/**
 * A password scores below the password strength policy of the service's own auth module.
 * [messageId] names why the password is weak (the key of the estimator's feedback), for the
 * message shown to the user; clients get the code "hub-auth-login-password-policy-violated" with
 * the message id as the "message" parameter.
 */
class WeakPasswordValidationException(val messageId: String, val score: Int, val policy: Int) :
        DataAccessException("The password is too weak: its strength is $score of the required $policy ($messageId)") {
    init {
        code = POLICY_VIOLATED
        parameters = mapOf("message" to messageId)
    }

    companion object {
        const val POLICY_VIOLATED = "hub-auth-login-password-policy-violated"
    }
}

package jetbrains.jetpass.userManagement.persistence.password

import com.nulabinc.zxcvbn.Feedback
import com.nulabinc.zxcvbn.Zxcvbn
import java.util.Enumeration
import java.util.ResourceBundle

/**
 * Estimates the strength of passwords on the scale of the password strength policy: 0 (guessed at
 * once) to 4 (very hard to guess). Words the user is known by (login, name, address) count as
 * easy to guess.
 */
object PasswordStrength {
    /** The message id given when the estimator has no more specific reason. */
    const val WEAK_PASSWORD_MESSAGE_ID = "hub-auth-password-too-weak"

    private val zxcvbn = Zxcvbn()

    /** The score of the password (0..4). */
    fun score(password: String, userInputs: List<String> = emptyList()): Int =
            zxcvbn.measure(password, userInputs.filter { it.isNotBlank() }).score

    /**
     * Throws [WeakPasswordValidationException] if the password scores below [policy]; a policy of
     * 0 or less lets every password pass.
     */
    fun check(password: String, policy: Int, userInputs: List<String> = emptyList()) {
        if (policy <= 0) return
        val strength = zxcvbn.measure(password, userInputs.filter { it.isNotBlank() })
        if (strength.score < policy) {
            throw WeakPasswordValidationException(messageIdOf(strength.feedback), strength.score, policy)
        }
    }

    /** The key of the estimator's warning (else of its first suggestion). */
    private fun messageIdOf(feedback: Feedback): String {
        val keys = feedback.withResourceBundle(KeysBundle)
        return keys.warning?.takeIf { it.isNotEmpty() }
                ?: keys.suggestions.firstOrNull { it.isNotEmpty() }
                ?: WEAK_PASSWORD_MESSAGE_ID
    }

    /** A bundle that gives each key itself, so the feedback yields message keys, not texts. */
    private object KeysBundle : ResourceBundle() {
        override fun handleGetObject(key: String): Any = key
        override fun getKeys(): Enumeration<String> = java.util.Collections.emptyEnumeration()
    }
}

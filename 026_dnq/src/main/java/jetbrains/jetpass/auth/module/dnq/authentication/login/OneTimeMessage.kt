package jetbrains.jetpass.auth.module.dnq.authentication.login

import com.intellij.hub.core.Error

/**
 * A message for the login page that is shown once: the failure of one auth module, or a message
 * known by its code.
 */
sealed class OneTimeMessage

/** The error one auth module reported. */
class ErrorMessage(val error: Error) : OneTimeMessage()

/** A message the login page knows by its code. */
class SimpleCodeMessage(val code: String) : OneTimeMessage()

/*
 * Username and password credentials with a reCAPTCHA flag that defaults to false. serviceId is
 * read from the context on each access, and toString leaves out the password.
 */
package jetbrains.jetpass.auth.module.dnq.authentication

import jetbrains.jetpass.api.authority.module.Credentials
import jetbrains.jetpass.api.authority.module.LoginContext

class UsernamePasswordCredentials(
        val username: String,
        val password: String,
        override val context: LoginContext,
        val isReCaptchaVerified: Boolean = false) : Credentials {

    val serviceId: String? get() = context.clientServiceId

    override fun toString(): String {
        return "[username: $username, serviceId: $serviceId]"
    }
}

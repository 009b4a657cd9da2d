package jetbrains.jetpass.auth.module.dnq.authentication

import javax.ws.rs.core.UriBuilder

interface AuthUrl {
    fun getFederatedStartURL(moduleId: String): String
    fun getFederatedReturnURL(moduleId: String): String
    fun getGuestLoginURL(): String
    fun getPasswordLoginURL(): String
    fun getRegisterURL(): String
    fun getEmailVerificationURL(): String
    fun getPasswordRestoreURL(): String
    fun getPasswordRestoreCodeURL(): String
    fun getInviteURL(): String
    fun getOAuth2AuthEndpoint(): String
    fun getApprovalURL(): String
    fun getCertificateLoginURL(): String
    fun getFrontEndLoginURL(): String
    fun withParameters(params: Map<String, String>): AuthUrl
    fun getBuilder(): UriBuilder

    companion object {
        /**
         * Holds one AuthUrl per thread, with no initial value, so get() returns null on a thread
         * that has not set it.
         */
        val CURRENT_AUTH_URL: ThreadLocal<AuthUrl> = ThreadLocal()
    }
}

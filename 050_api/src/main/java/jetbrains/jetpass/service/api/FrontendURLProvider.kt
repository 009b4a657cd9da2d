package jetbrains.jetpass.service.api

import java.net.URI
import java.net.URL

interface FrontendURLProvider {
    fun getErrorUrl(): URI
    fun getLoginUrl(): URI
    fun getRegisterUrl(): URI

    fun getRestoreCodeUrl(code: String): URI

    /**
     * serviceId, userId and baseUrl may each be null, so implementations must handle absence.
     */
    fun getInviteURL(code: String, serviceId: String?, userId: String?, baseUrl: String?): URI

    fun getRequestEmailVerificationURL(): URI

    fun redirectApprovalUrl(csrfKey: String): URI

    fun getAbsoluteFrontEndURL(): URL

    fun getProfileURL(userId: String): URL
}

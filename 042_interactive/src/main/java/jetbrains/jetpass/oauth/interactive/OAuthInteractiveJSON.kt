package jetbrains.jetpass.oauth.interactive

/**
 * The email verification state of the logged-in user for the login page: where to request a
 * verification, the address and whether a verification message was already sent.
 */
class EmailVerificationJSON {
    var url: String? = null
    var email: String? = null
    var sent: Boolean? = null
}

/**
 * What the approval page shows: the client asking for access, the services it asks access to,
 * where to post the answer and the CSRF key to post with it.
 */
class OauthDataJSON {
    var client: ServiceInfoJSON? = null
    var scope: List<ServiceInfoJSON>? = null
    var approveUrl: String? = null
    var csrf: String? = null
}

/**
 * A service as the approval page shows it.
 */
class ServiceInfoJSON {
    var name: String? = null
    var description: String? = null
    var icon: String? = null
    var url: String? = null
}

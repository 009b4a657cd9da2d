package jetbrains.jetpass.api.authority.module

/**
 * What a user presents to an auth module to log in (a password, a certificate, a request of an
 * external provider), together with where the login comes from.
 */
interface Credentials {
    val context: LoginContext
}

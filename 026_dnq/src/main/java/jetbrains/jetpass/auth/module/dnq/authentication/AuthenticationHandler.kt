package jetbrains.jetpass.auth.module.dnq.authentication

import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.Credentials

/**
 * Checks credentials of one kind against an auth module and tells who the user is.
 */
interface AuthenticationHandler<D : UserDetails, C : Credentials> {
    /**
     * The details of the user the credentials belong to, as the auth module knows them; null if
     * the module does not know the user. Throws [AuthenticationException] if the credentials are
     * wrong.
     */
    @Throws(AuthenticationException::class)
    fun authenticate(credentials: C): D?
}

package jetbrains.jetpass.oauth2.rest.security

import javax.ws.rs.NameBinding

/**
 * Marks the REST resources (classes or methods) that require an authenticated caller:
 * [OAuthResourceFilter] runs for them. With [ignoreEUConsent] the caller need not have accepted
 * the end-user agreement.
 */
@NameBinding
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
@MustBeDocumented
annotation class OAuth(val ignoreEUConsent: Boolean = false)

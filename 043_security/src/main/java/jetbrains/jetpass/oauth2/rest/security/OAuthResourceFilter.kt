/*
 * Authenticates each JAX-RS request from its Authorization header and binds the resulting
 * SecurityContext to the handling thread until the response is produced. The request filter takes
 * one of four paths. No header yields the guest user. A permanent token is matched against its
 * stored record. A bearer access token is checked for scope, client, expiry and signature. Basic
 * credentials go through the login DAO. The context is rejected if it has no authority holder;
 * otherwise it is stored in a thread-local that the response filter removes. Service and user
 * lookups run inside runAsRoot because no caller identity exists yet.
 */
package jetbrains.jetpass.oauth2.rest.security

import com.intellij.hub.auth.InvalidTokenException
import com.intellij.hub.auth.TokenVerification
import com.intellij.hub.auth.basic.BasicAuthToken
import com.intellij.hub.auth.oauth2.token.AccessToken
import com.intellij.hub.auth.oauth2.token.PermanentToken

import javax.ws.rs.NotAuthorizedException
import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerRequestFilter
import javax.ws.rs.container.ContainerResponseContext
import javax.ws.rs.container.ContainerResponseFilter
import javax.ws.rs.container.ResourceInfo
import javax.ws.rs.core.Context
import javax.ws.rs.core.HttpHeaders
import javax.ws.rs.ext.Provider

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.dao.api.API
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.jetpass.spring.SpringUtils

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdPublicSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdPermanentToken

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.none

import mu.KLogging

@OAuth
@Provider
class OAuthResourceFilter : ContainerRequestFilter, ContainerResponseFilter {

    /**
     * Delegated properties backed by SpringUtils.bean; they are read only from the filter methods
     * and the verification helpers below.
     */
    val hubPrincipalManager by SpringUtils.bean<HubPrincipalManager>()
    val api by SpringUtils.bean<API>()
    val daoContainer by SpringUtils.bean<JetPassDAOContainer>()
    val jetPass by SpringUtils.bean<JetPassMainApp>()

    /**
     * Injected by JAX-RS with the matched resource; read only by verifyEUAAcceptedIfRequired to
     * find the OAuth annotation.
     */
    @Context
    private lateinit var resourceInfo: ResourceInfo

    override fun filter(request: ContainerRequestContext) {
        // A missing header is the only case that falls back to guest; any present header must
        // match one of the three schemes or the request fails with 401.
        val securityContext = when (val authorizationHeader = request.getHeaderString(HttpHeaders.AUTHORIZATION)) {
            null -> {
                logger.trace { "No authorization header presented. Logged in as guest." }
                createGuestSecurityContext()
            }

            else -> {
                // The schemes are tested in this order: permanent token, then bearer, then Basic;
                // a header matching none throws with both Bearer and Basic challenges.
                if (PermanentToken.isPermanentTokenHeader(authorizationHeader)) {
                    val accessToken = PermanentToken.decodeHeader(authorizationHeader)
                    logger.trace { "Permanent token: ${accessToken.username}" }
                    // A permanent token always binds to the default service, which its verify
                    // requires to be in the token's scope.
                    val user = accessToken.verify()
                    SecurityContext(jetPass.defaultService, user)
                } else if (AccessToken.isBearer(authorizationHeader)) {
                    val accessToken = AccessToken.decodeHeader(authorizationHeader)
                    logger.trace { "Access token: $accessToken" }
                    // verify throws on any failed check; data.user may be null, in which case
                    // createSecurityContext makes the client service itself the authority holder.
                    accessToken.verify()
                    val data = accessToken.data
                    createSecurityContext(data.client, data.user)
                } else if (BasicAuthToken.isBasic(authorizationHeader)) {
                    // The disabled check runs before decoding, so a disabled setting is reported
                    // even for a malformed Basic header.
                    assertBasicAuthIsEnabled()
                    val basicAuth = BasicAuthToken.decodeHeader(authorizationHeader)
                    logger.trace { "Basic authorization: ${basicAuth.username}" }
                    try {
                        val userDAO = daoContainer.authModuleDAO
                        // A login failure surfacing as DataAccessException is logged at info and
                        // converted to a 401 carrying the Basic and Bearer challenges.
                        val user = userDAO.loginUser(basicAuth.username, basicAuth.password, true)
                        user.verifyEmailIsVerifiedIfRequired()
                        user.verifyEUAAcceptedIfRequired()
                        SecurityContext(jetPass.defaultService, user)
                    } catch (ex: DataAccessException) {
                        logger.info(ex) { "Basic login failed [username:${basicAuth.username}]" }
                        throw NotAuthorizedException("Basic login failed", ex, "Basic", "Bearer")
                    }
                } else {
                    throw NotAuthorizedException(
                        "Invalid authorization header: $authorizationHeader",
                        "Bearer", "Basic"
                    )
                }
            }
        }

        // Guards against a context built without an authority holder, for example if the guest
        // lookup yields null.
        if (securityContext.authorityHolder == null) {
            throw NotAuthorizedException("Auth Required ${request.method}", "Bearer", "Basic")
        }

        // Must be paired with the response filter; otherwise the context would stay on the thread
        // after the request ends.
        beginSecurityAccess(securityContext)
    }

    /**
     * Clears the thread-local so a reused thread does not carry this request's identity into the
     * next one.
     */
    override fun filter(request: ContainerRequestContext, response: ContainerResponseContext) {
        endSecurityAccess()
    }

    private fun beginSecurityAccess(ctx: SecurityContext) {
        SECURITY_CONTEXT.set(ctx)
    }

    private fun endSecurityAccess() {
        SECURITY_CONTEXT.remove()
    }

    fun createGuestSecurityContext(): SecurityContext {
        return hubPrincipalManager.runAsRoot {
            val guest = api.userDAO.guest
            return@runAsRoot SecurityContext(jetPass.defaultService, guest)
        }
    }

    /**
     * serviceID comes from the token's client; a null userID means a client-only token, so the
     * service acts as the principal.
     */
    private fun createSecurityContext(
        serviceID: String,
        userID: String?
    ): SecurityContext {
        return hubPrincipalManager.runAsRoot {
            val service = api.serviceDAO[serviceID]
                ?: throw NotAuthorizedException("Unknown service with ID: $serviceID", "Bearer", "Basic")
            val authorityHolder = if (userID == null) {
                service
            } else {
                // Each verifier returns the user or throws, so only a null from get reaches the
                // "Unknown user" error.
                api
                    .userDAO
                    .get(userID)
                    ?.verifyIsNotDeleted(userID)
                    ?.verifyEmailIsVerifiedIfRequired()
                    ?.verifyEUAAcceptedIfRequired()
                    ?: throw NotAuthorizedException("Unknown user with ID: $userID", "Bearer", "Basic")
            }

            return@runAsRoot SecurityContext(service, authorityHolder)
        }
    }

    private fun assertBasicAuthIsEnabled() {
        if (jetPass.auth.isBasicAuthDisabled) {
            throw InvalidTokenException.basicAuthDisabled()
        }
    }


    /**
     * Checks run in order: scope must include the default service ID, then client, expiry,
     * signature; the first failure throws.
     */
    fun AccessToken.verify() {
        TokenVerification.verifyScope(this, jetPass.defaultServiceID)
        verifyClient()
        TokenVerification.verifyExpiration(this)
        TokenVerification.verifySignature(this, DefaultDSAPublicKeySource)
    }

    /**
     * The client ID must resolve to a registered service, looked up as root.
     */
    fun AccessToken.verifyClient() {
        val clientID = this.client
        val service = hubPrincipalManager.runAsRoot {
            api.serviceDAO[clientID]
        }

        service ?: throw InvalidTokenException.unknownClient(clientID)
    }

    /**
     * Runs in a transaction; the token is found by its secret, and the username and name carried
     * in the header must equal the stored ones.
     */
    fun PermanentToken.verify(): User = legacyTransactional {
        val dbToken = XdPermanentToken.find(this.secret)
            ?: throw InvalidTokenException.invalidPermanentToken()


        val requiredScope = jetPass.defaultServiceID
        // Example: a token scoped only to services whose uuid differs from the default service ID
        // fails, and the error lists those services' names.
        if (dbToken.scope.none(XdService::uuid eq requiredScope)) {
            throw InvalidTokenException.invalidTokenScope(
                requiredScope,
                dbToken.scope.asSequence().map(XdService::name).toList().toTypedArray()
            )
        }

        if (this.username != dbToken.username) {
            throw InvalidTokenException.invalidPermanentTokenUsername(
                this.username,
                dbToken.username
            )
        }
        if (this.name != dbToken.name) {
            throw InvalidTokenException.invalidPermanentTokenName(this.name, dbToken.name)
        }

        val user = dbToken.user
        // Admins are exempt, and a user with no profile or no email passes.
        if (XdPublicSettings.instance.emailVerificationRequired && !user.isAdmin) {
            user.profile?.email?.let {
                if (!it.verified) {
                    throw InvalidTokenException.notVerifiedEmail()
                }
            }
        }

        XdPublicSettings.instance.endUserAgreement.let {
            if (it.enabled && it.requiredForREST && user is XdUser) {
                val consent = user.endUserAgreementConsent
                if (consent == null || !consent.isAccepted) {
                    throw InvalidTokenException.notAcceptedEndUserAgreement()
                }
            }
        }

        // The value of this block, the user after the deletion check, is what verify returns.
        hubPrincipalManager.runAsRoot {
            val userID = dbToken.user.uuid
            api.userDAO[userID]!!.verifyIsNotDeleted(userID)
        }
    }

    /**
     * Looks for the alias whose id equals userID; if its action is "DELETE" the user is rejected,
     * while null aliases or no matching alias let it pass.
     */
    fun User.verifyIsNotDeleted(userID: String): User =
        this.apply {
            (this.aliases?.firstOrNull { it.id == userID })?.let {
                if (it.action == "DELETE") {
                    throw InvalidTokenException.userWasDeleted(userID)
                }
            }
        }

    /**
     * Resolves the stored entity by id inside a transaction and applies the same email rule as
     * PermanentToken.verify; returns the receiver so calls can be chained.
     */
    private fun User.verifyEmailIsVerifiedIfRequired(): User {
        legacyTransactional {
            val user = XdBaseUser.resolve(this.id)!!

            if (XdPublicSettings.instance.emailVerificationRequired && !user.isAdmin) {
                user.profile?.email?.let {
                    if (!it.verified) {
                        throw InvalidTokenException.notVerifiedEmail()
                    }
                }
            }
        }
        return this
    }

    private fun User.verifyEUAAcceptedIfRequired(): User {
        // The method-level annotation takes precedence over the class-level one
        val annotation = resourceInfo.resourceMethod.getAnnotation(OAuth::class.java)
            ?: resourceInfo.resourceClass.getAnnotation(OAuth::class.java)
        // A true ignoreEUConsent on the resolved annotation skips the end-user agreement check
        // entirely.
        if (annotation?.ignoreEUConsent == true) {
            return this
        }
        legacyTransactional {
            val user = XdBaseUser.resolve(this.id)!!

            XdPublicSettings.instance.endUserAgreement.let {
                // Only XdUser entities are checked; consent must exist and be accepted when the
                // agreement is enabled and required for REST.
                if (it.enabled && it.requiredForREST && user is XdUser) {
                    val consent = user.endUserAgreementConsent
                    if (consent == null || !consent.isAccepted) {
                        throw InvalidTokenException.notAcceptedEndUserAgreement()
                    }
                }
            }
        }
        return this
    }

    /**
     * Holds the per-thread context and exposes it to code running on the request thread.
     */
    companion object : KLogging() {
        // Security context of the request currently handled by this thread
        private val SECURITY_CONTEXT = ThreadLocal<SecurityContext>()

        /**
         * Returns null when no request is being filtered on this thread or after the response
         * filter has run.
         */
        @JvmStatic
        val securityContext: SecurityContext?
            get() = SECURITY_CONTEXT.get()
    }
}

/*
 * Acts as a SAML 2.0 identity provider that hands user authentication and logout to Hub's OAuth
 * authorization-code flow. A SAML AuthnRequest or LogoutRequest arrives by redirect or POST
 * binding and is read by SAMLRequestReaderImpl. It is then parked in an in-memory OneTimeStore
 * under a generated state, and the browser is sent to the OAuth authorize URI carrying that state.
 * The OAuth callback finds the request again by state, builds a SAML response with a credential
 * derived from the service's stored key, and returns an HTML response aimed at the request's
 * acsUrl. Every failure in a handler becomes a redirect to the error URL of the configured
 * service.
 */
package jetbrains.jetpass.rest.saml

import com.intellij.hub.auth.request.AuthRequestParameter.RequestCredentials
import com.intellij.hub.core.Error

import java.net.URI

import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import javax.security.auth.x500.X500Principal
import javax.ws.rs.FormParam
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Context
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import javax.ws.rs.core.UriInfo

import jetbrains.jetpass.client.hub.HubClient
import jetbrains.jetpass.client.hub.HubClient.HubClientBuilder
import jetbrains.jetpass.core.store.OneTimeStore
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.oauth2.server.AuthorizationCode
import jetbrains.jetpass.oauth2.server.getRedirectURL
import jetbrains.jetpass.rest.saml.html.SAMLHTMLResponse
import jetbrains.jetpass.rest.saml.html.noCache
import jetbrains.jetpass.saml.HubSAMLException
import jetbrains.jetpass.saml.SAMLAuthnRequest
import jetbrains.jetpass.saml.SAMLAuthnResponse
import jetbrains.jetpass.saml.SAMLLogoutRequest
import jetbrains.jetpass.saml.SAMLLogoutResponse
import jetbrains.jetpass.saml.SAMLPostRequestDecoder
import jetbrains.jetpass.saml.SAMLPostResponseEncoder
import jetbrains.jetpass.saml.SAMLRedirectRequestDecoder
import jetbrains.jetpass.saml.SAMLResponseWriter
import jetbrains.jetpass.saml.api.IdentityProviderMetadata
import jetbrains.jetpass.saml.api.dao.IdentityProviderMetadataDAO
import jetbrains.jetpass.saml.api.dao.ServiceProviderMetadataDAO
import jetbrains.jetpass.saml.response.IDPMetadataBuilder
import jetbrains.jetpass.service.api.HubPrincipalManager

import mu.KLogging

/**
 * JAX-RS root resource at /saml2. Because it is a singleton, its two request stores are shared by
 * all requests and live as long as this instance.
 */
@Path("/saml2")
@Singleton
class SAML2Resource {

  @Inject
  lateinit var idpDAO: IdentityProviderMetadataDAO

  @Inject
  lateinit var serviceProviderMetadataDAO: ServiceProviderMetadataDAO

  @Inject
  lateinit var hubPrincipalManager: HubPrincipalManager

  @field:Named("authorizationCodeStore")
  @Inject
  lateinit var authorizationCodeStore: OneTimeStore<AuthorizationCode>

  /**
   * Fetched from the DAO again on every access, so each request sees the current IdP metadata.
   */
  internal val identityProviderMetadata: IdentityProviderMetadata
    get() = idpDAO.get() as IdentityProviderMetadata

  /**
   * Read inside runAsRoot. A missing service ends in IllegalStateException from error(). The ID
   * serves as both OAuth client ID and scope.
   */
  private val serviceID: String
    get() = hubPrincipalManager.runAsRoot { identityProviderMetadata.service?.id } ?: error("ID of the service associated with SAML 2.0 identity provider is null")

  /**
   * Shared builder; getClient builds a new HubClient from each request's base URI.
   */
  private val clientBuilder: HubClientBuilder = HubClient.builder()

  /**
   * Maps the state strings from redirectToLogin to pending AuthnRequests until the /oauth callback
   * looks them up.
   */
  val authnRequestStore = OneTimeStore<SAMLAuthnRequest>()

  val logoutRequestStore = OneTimeStore<SAMLLogoutRequest>()

  /**
   * HTTP-Redirect binding. A missing SAMLRequest throws missingSAMLRequestParameter, which
   * handleErrors turns into an error redirect rather than a 4xx.
   */
  @GET
  @Produces(MediaType.TEXT_HTML)
  fun redirectBinding(@QueryParam("SAMLRequest") samlRequest: String?, @QueryParam("RelayState") relayState: String?, @Context uriInfo: UriInfo): Response {
    logger.debug { "SP-initiated single sign-on (redirect binding): SAMLRequest=$samlRequest, RelayState=$relayState" }
    return handleErrors {
      if (samlRequest == null) throw HubSAMLException.missingSAMLRequestParameter()
      val samlExchange = SAMLRequestReaderImpl(identityProviderMetadata, serviceProviderMetadataDAO, hubPrincipalManager)
      val decoder = SAMLRedirectRequestDecoder(samlRequest)
      // RelayState travels inside the SAMLAuthnRequest, so processAuthnCodeResponse can send it
      // back with the response.
      val r = samlExchange.readAuthnRequest(decoder.decode(), relayState)
      redirectToLogin(uriInfo, r)
    }
  }

  /**
   * POST binding, identical to redirectBinding except that it takes form parameters and uses
   * SAMLPostRequestDecoder.
   */
  @POST
  @Produces(MediaType.TEXT_HTML)
  fun postBinding(@FormParam("SAMLRequest") samlRequest: String?, @FormParam("RelayState") relayState: String?, @Context uriInfo: UriInfo): Response {
    logger.debug { "SP-initiated single sign-on (post binding): SAMLRequest=$samlRequest, RelayState=$relayState" }
    return handleErrors {
      if (samlRequest == null) throw HubSAMLException.missingSAMLRequestParameter()
      val samlExchange = SAMLRequestReaderImpl(identityProviderMetadata, serviceProviderMetadataDAO, hubPrincipalManager)
      val request = SAMLPostRequestDecoder(samlRequest).decode()
      redirectToLogin(uriInfo, samlExchange.readAuthnRequest(request, relayState))
    }
  }

  /**
   * SSO and SLO URLs both point at the resource root, where the GET and POST handlers accept
   * requests. The logout URL adds the /logout path of redirectLogoutBinding.
   */
  @GET
  @Path("/metadata")
  @Produces(MediaType.APPLICATION_XML)
  fun getMetadata(@Context uriInfo: UriInfo): Response = Response.ok(IDPMetadataBuilder(
    entityMetadata = identityProviderMetadata,
    ssoUrl = uriInfo.baseUriBuilder.path(SAML2Resource::class.java).build(),
    sloUrl = uriInfo.baseUriBuilder.path(SAML2Resource::class.java).build(),
    logoutUrl = uriInfo.baseUriBuilder.path(SAML2Resource::class.java)
      .path(SAML2Resource::class.java, SAML2Resource::redirectLogoutBinding.name).build()
  ).build(), MediaType.APPLICATION_XML_TYPE).build()

  /**
   * Without a SAMLRequest, or when the parsed request has no NameID, the handler skips the OAuth
   * logout and redirects to the service home. returnTo is kept on the request for the case where
   * the SP accepts no LogoutResponse.
   */
  @GET
  @Path("/logout")
  @Produces(MediaType.TEXT_HTML)
  fun redirectLogoutBinding(@QueryParam("SAMLRequest") samlRequest: String?, @QueryParam("return_to") returnTo: String?, @Context uriInfo: UriInfo): Response {
    logger.debug { "SP-initiated single logout (redirect binding): SAMLRequest=$samlRequest" }
    return handleErrors {
      val r = samlRequest?.let {
        SAMLRequestReaderImpl(identityProviderMetadata, serviceProviderMetadataDAO, hubPrincipalManager)
          .readLogoutRequest(SAMLRedirectRequestDecoder(it).decode(), returnTo)
      } ?: SAMLLogoutRequest.UNIDENTIFIED
      if (r.nameId != null) redirectToLogout(uriInfo, r) else redirectToServiceHome()
    }
  }

  /**
   * redirectToServiceHomeUrl is read inside legacyTransactional, and the result is sent as a 303
   * redirect.
   */
  private fun redirectToServiceHome(): Response {
    val homeURL = legacyTransactional { redirectToServiceHomeUrl }
    return Response.seeOther(URI.create(homeURL)).build()
  }

  /**
   * OAuth redirect target after login. An `error` parameter wins and becomes oauthError; otherwise
   * `code` and `state` identify the grant and the pending SAML request.
   */
  @GET
  @Path("/oauth")
  @Produces(MediaType.TEXT_HTML)
  fun oauth(@QueryParam("code") code: String?, @QueryParam("state") state: String,
            @QueryParam("error") error: String?, @QueryParam("error_description") description: String?
  ): Response {
    return handleErrors {
      error?.let {
        throw HubSAMLException.oauthError(it, description)
      } ?: processAuthnCodeResponse(code!!, state)
    }
  }

  /**
   * OAuth redirect target after silent logout. Only `state` is used, to find the pending
   * LogoutRequest.
   */
  @GET
  @Path("/logout/oauth")
  @Produces(MediaType.TEXT_HTML)
  fun oauthLogout(@QueryParam("state") state: String,
            @QueryParam("error") error: String?, @QueryParam("error_description") description: String?
  ): Response {
    return handleErrors {
      error?.let {
        throw HubSAMLException.oauthError(it, description)
      } ?: processLogoutCodeResponse(state)
    }
  }

  /**
   * The state returned by authnRequestStore.put is what links the OAuth callback back to this SAML
   * request. The callback lands on /saml2/oauth.
   */
  private fun redirectToLogin(uriInfo: UriInfo, req: SAMLAuthnRequest): Response {
    val state = authnRequestStore.put(req)
    val serviceId = serviceID
    val codeFlow = getClient(uriInfo)
      .oAuthClient.codeFlow().clientId(serviceId).credentials(RequestCredentials.DEFAULT)
      .redirectUri(uriInfo.baseUriBuilder.path(SAML2Resource::class.java)
        .path(SAML2Resource::class.java, SAML2Resource::oauth.name).build())
      .scope(serviceId)
      .state(state)
      .build()
    return Response.seeOther(codeFlow.authUri).noCache().build()
  }

  /**
   * Mirrors redirectToLogin, but uses SILENT_LOGOUT credentials, the logout store and the
   * /saml2/logout/oauth callback.
   */
  private fun redirectToLogout(uriInfo: UriInfo, req: SAMLLogoutRequest): Response {
    val state = logoutRequestStore.put(req)
    val serviceId = serviceID
    val codeFlow = getClient(uriInfo)
      .oAuthClient.codeFlow().clientId(serviceId).credentials(RequestCredentials.SILENT_LOGOUT)
      .redirectUri(uriInfo.baseUriBuilder.path(SAML2Resource::class.java)
        .path(SAML2Resource::class.java, SAML2Resource::oauthLogout.name).build())
      .scope(serviceId)
      .state(state)
      .build()
    return Response.seeOther(codeFlow.authUri).noCache().build()
  }

  /**
   * Every exception thrown in fn becomes a 303 redirect to the error URL for the service.
   * HubSAMLException supplies its own Error; anything else gets an Error with status 500.
   */
  private fun handleErrors(fn: () -> Response): Response = try {
    fn()
  } catch (e: Exception) {
    val error = when (e) {
      is HubSAMLException -> e.toError()
      else -> object : Error {
        // `message` resolves to this object's getMessage. For example, an IllegalStateException
        // with no message yields "java.lang.IllegalStateException".
        override fun getError(): String = message
        override fun getStatusCode() = Response.Status.INTERNAL_SERVER_ERROR.statusCode
        override fun getMessage() = e.message ?: e.javaClass.name
        override fun getDeveloperMessage(): String? = e.message
        override fun getURI(): Nothing? = null
        override fun getField(): Nothing? = null
      }
    }
    Response.seeOther(error.getRedirectURL(serviceID)).build()
  }

  internal fun processAuthnCodeResponse(code: String, state: String): Response {
    // The state is checked before the OAuth code, so an unknown state fails with stateMismatch
    // even when the code is valid.
    val samlRequest = authnRequestStore.get(state) ?: throw HubSAMLException.stateMismatch()
    logger.debug { "processing callback after authentication: state=$state, request=$samlRequest" }

    val authCode = authorizationCodeStore.get(code) ?: throw HubSAMLException.unresolvedOAuthCode()
    // The user must have a profile email, and it must be verified. Otherwise emailRequired or
    // emailUnverified is thrown, naming the user's login.
    val email = legacyTransactional {
      val contact = authCode.user.profile?.email ?: throw HubSAMLException.emailRequired(authCode.user.login)
      if (!contact.verified) throw HubSAMLException.emailUnverified(authCode.user.login)
      contact.email
    }
    val attributes = legacyTransactional {
      // Attribute names come from the SAML request, and pairs with a null name are dropped. For
      // example, login name "uid", full name null and email name "mail" give {uid=[login],
      // mail=[email]}.
      sequenceOf(samlRequest.loginAttributeName to listOf(authCode.user.login),
        samlRequest.fullNameAttributeName to listOf(authCode.user.visibleName),
        samlRequest.emailAttributeName to listOf(email))
        .mapNotNull { (name, value) -> if (name == null) null else name to value }.toMap()
    }
    // The email becomes the response's first argument, with the IdP entity ID as issuer. A null
    // entity ID throws NullPointerException.
    val samlResponse = identityProviderMetadata.entityId?.let {
      SAMLAuthnResponse(email, it, attributes = attributes)
    } ?: throw NullPointerException("Entity ID of SAML identity provider is empty")

    // The credential pairs a certificate freshly generated for
    // CN=jetpass.saml2.sp.<serviceID>.guild with the RSA private key decoded from the third
    // element of the service's stored certificates. It is built under runAsRoot.
    val credential = hubPrincipalManager.runAsRoot {
      val certificates = requireNotNull(legacyTransactional { serviceProviderMetadataDAO.getCertificates(serviceID) }) {
        "Certificates are not found for a service ${serviceID}"
      }
      BasicX509CredentialBuilder(
        generateX509Certificate(X500Principal("CN=jetpass.saml2.sp.${serviceID}.guild"), 365),
        decodeRSAPrivateKey(certificates.third)
      ).build()
    }

    // Failures in writing or encoding are wrapped as cantBuildResponse, so handleErrors reports
    // them as SAML errors.
    val encodedResponse = try {
      SAMLPostResponseEncoder(
        SAMLResponseWriter().writeAuthnResponse(samlRequest, samlResponse, credential)
      ).encode()
    } catch (e: Exception) {
      throw HubSAMLException.cantBuildResponse(e)
    }

    // The encoded response goes to the request's acsUrl together with the original RelayState.
    return SAMLHTMLResponse().build(samlRequest.acsUrl, encodedResponse, samlRequest.relayState)
  }

  private fun processLogoutCodeResponse(state: String): Response {
    // As in the login callback, an unknown state fails with stateMismatch.
    val samlRequest = logoutRequestStore.get(state) ?: throw HubSAMLException.stateMismatch()
    logger.debug { "processing callback after logout: state=$state, request=$samlRequest" }

    val responseIssuer = identityProviderMetadata.entityId ?: throw NullPointerException("Entity ID of SAML identity provider is empty")
    // If the SP accepts a LogoutResponse, one is built with the same kind of credential and sent
    // to acsUrl. Otherwise the browser goes to returnTo, or to the service home when returnTo is
    // null or empty.
    return if (samlRequest.acceptsLogoutResponse) {
      val samlResponse = SAMLLogoutResponse(responseIssuer)
      val credential = hubPrincipalManager.runAsRoot {
        val certificates = requireNotNull(legacyTransactional { serviceProviderMetadataDAO.getCertificates(serviceID) }) {
          "Certificates are not found for a service ${serviceID}"
        }
        BasicX509CredentialBuilder(
          generateX509Certificate(X500Principal("CN=jetpass.saml2.sp.${serviceID}.guild"), 365),
          decodeRSAPrivateKey(certificates.third)
        ).build()
      }
      val response = try {
        SAMLPostResponseEncoder(
          SAMLResponseWriter().writeLogoutResponse(samlRequest, samlResponse, credential)
        ).encode()
      } catch (e: Exception) {
        throw HubSAMLException.cantBuildResponse(e)
      }

      SAMLHTMLResponse().build(samlRequest.acsUrl, response)
    } else {
      val returnTo = samlRequest.returnTo
      if (returnTo.isNullOrEmpty()) redirectToServiceHome() else Response.seeOther(URI.create(returnTo)).build()
    }
  }

  // The Hub client is built for the service root, so the REST API suffix is stripped from the base URI
  private fun getClient(uriInfo: UriInfo): HubClient = uriInfo.baseUri.toASCIIString()
    .removeSuffix("/api/rest").removeSuffix("api/rest/")
    .let { clientBuilder.build(it) }

  /**
   * KLogging supplies the `logger` used by the debug calls above.
   */
  companion object : KLogging()

}

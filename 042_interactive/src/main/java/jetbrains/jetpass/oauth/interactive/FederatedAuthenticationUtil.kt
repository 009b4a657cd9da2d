/*
 * Runs federated login in two phases that share authStateStore. The start phase builds a State
 * from the request's auth parameters, puts it in the store, and passes its id to the module's
 * handler. The land phase asks the handler to restore that id from the callback request, reads the
 * State back, and logs in with the saved parameters and remember-me flag. Both phases go through a
 * private wrapper that resolves the module, checks its credential type and runs the step inside
 * GodMode.eval, turning every AuthError into a phase-specific response.
 */
package jetbrains.jetpass.oauth.interactive

import java.util.concurrent.ExecutionException

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.core.Response

import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.auth.module.dnq.authentication.FederatedAuthenticationHandler
import jetbrains.jetpass.auth.module.dnq.authentication.ServletRequestCredentials
import jetbrains.jetpass.auth.module.dnq.authentication.State
import jetbrains.jetpass.core.store.OneTimeStore
import jetbrains.jetpass.oauth2.server.getAuthParameters
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule

object FederatedAuthenticationUtil {
	val authStateStore by SpringUtils.bean<OneTimeStore<State>>("authStateStore")

	fun startFederatedAuthentication(
		moduleID: String,
		request: HttpServletRequest,
		authUrl: AuthUrl,
		rememberMe: Boolean,
		proxy: Boolean
	) = request.getAuthParameters().let { authParameters ->
		withFederatedAuthenticationHandler(
			moduleID,
			"Federated auth start for module [${moduleID}]",
			{ _, authenticationHandler ->
				val returnUri = authenticationHandler.getReturnUri(authUrl)
				val state = State(authParameters, rememberMe, returnUri, proxy)
				// The handler must carry this id through the provider round trip, because land can
				// only find this State again by that id.
				val stateId = authStateStore.put(state)
				authenticationHandler.start(request, state, stateId, authUrl)
			},
			{ it.loginFailed(authParameters) }
		)
	}

	fun landFederatedAuthentication(moduleID: String, request: HttpServletRequest, authUrl: AuthUrl): Response {
		// The error handler reads this to decide how to report a failure; it stays null if the
		// failure happens before the lookup.
		var actionState: State? = null
		return withFederatedAuthenticationHandler(
			moduleID,
			"Federated auth land for module [${moduleID}]",
			{ authModule, authenticationHandler ->
				val stateID = authenticationHandler.restoreState(request)
				// A missing id and an id with no stored entry both give null, which is fatal
				// below.
				val state = stateID?.let { authStateStore.get(it) }
				actionState = state

				if (state == null) {
					AuthError.cantRestoreFederatedState().fatal()
				} else {
					val credentials = ServletRequestCredentials(authModule.entity, request, state, authUrl)
					val authParameters = state.authParameters
					try {
						LoginActions.login(credentials, authUrl.withParameters(authParameters), authParameters, state.isRememberMe)
					} catch (ex: ExecutionException) {
						// rethrow the underlying failure so the error handler sees it
						throw ex.cause ?: ex
					}
				}
			},
			{ error ->
				val state = actionState
				// Without a restored State, or for a proxied flow, there are no parameters to
				// report against, so the error is fatal.
				if (state == null || state.isProxied) {
					error.fatal()
				} else {
					error.loginFailed(state.authParameters)
				}
			}
		)
	}

	private fun withFederatedAuthenticationHandler(
		moduleID: String,
		action: String,
		fn: (XdAuthModule, FederatedAuthenticationHandler<*>) -> Response,
		handleError: (AuthError) -> Response
	): Response {
		return GodMode.eval(action, {
			val authModule = XdAuthModule.resolve(moduleID)
			if (authModule == null) {
				handleError(AuthError.unresolvedAuthProvider(moduleID))
			} else if (authModule.credentialsType != ServletRequestCredentials::class.java) {
				handleError(AuthError.authUnsupported(authModule.name))
			} else {
				val authenticationHandler = authModule.authenticationHandler as FederatedAuthenticationHandler<*>
				fn(authModule, authenticationHandler)
			}
		}, {
			handleError(it)
		})
	}
}

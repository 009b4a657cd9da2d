/*
 * Runs authentication actions as the root principal inside a legacy transaction. Any exception is
 * converted into an AuthError and passed to an error callback, whose result becomes the action's
 * result. The URI overload builds that error result with failed, the given URI and the request's
 * auth parameters.
 */
package jetbrains.jetpass.oauth.interactive

import java.net.URI

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.core.Response

import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.LicenseViolationException
import jetbrains.jetpass.dao.dnq.api.authority.login.AggregateAuthenticationException
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.oauth2.server.getAuthParameters
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.spring.SpringUtils

import mu.KLogging

object GodMode : KLogging() {
	private val hubPrincipalManager: HubPrincipalManager by SpringUtils.bean()

	fun eval(action: String, failURL: URI, request: HttpServletRequest, fn: () -> Response): Response =
		eval(action, fn, {
			it.failed(failURL, request.getAuthParameters())
		})

	fun <T> eval(action: String, fn: () -> T, handleError: (AuthError) -> T): T {
		return try {
			eval(fn)
		} catch (e: Exception) {
			// Data access errors are not logged here. Other errors are logged with their stack
			// trace at debug level, or as a one-line message when only info is enabled.
			if (e !is DataAccessException) {
				if (logger.isDebugEnabled) {
					logger.debug("$action failed.", e)
				} else if (logger.isInfoEnabled) {
					logger.info("$action failed. ${e.message}")
				}
			}
			// License, aggregate and data access exceptions keep their code and message. Anything
			// else becomes a generic auth failure, and a blank message is warned about with its
			// stack trace.
			val e2 = when (e) {
				is LicenseViolationException -> AuthError.licenseRestriction(e.message)
				is AggregateAuthenticationException -> AuthError(e.code, e.message, null, e.errorListToken)
				is DataAccessException -> AuthError(e.code, e.message, e.parameters)
				else -> {
					if (e.message.isNullOrBlank()) {
						logger.warn(e) { "Got an auth exception with an empty message" }
					}
					AuthError.authFailed(e.message)
				}
			}
			handleError(e2)
		}
	}

	/**
	 * The root principal and the transaction both wrap fn, and fn's result is returned from inside
	 * them.
	 */
	fun <T> eval(fn: () -> T): T =
		hubPrincipalManager.runAsRoot {
			legacyTransactional { fn() }
		}

}

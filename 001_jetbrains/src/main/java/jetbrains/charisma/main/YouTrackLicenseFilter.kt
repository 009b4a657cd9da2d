/*
 * Blocks REST requests while the stored license reports a problem, before any resource is matched.
 * For each request it reads the license from the application metadata entity and derives an error
 * message. If there is one, it aborts with a 403 JSON ApiError unless the path is on a short
 * allow-list.
 */
package jetbrains.charisma.main

import java.nio.charset.StandardCharsets
import javax.annotation.Priority
import javax.ws.rs.Priorities
import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerRequestFilter
import javax.ws.rs.container.PreMatching
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import javax.ws.rs.ext.Provider
import jetbrains.charisma.persistent.globalSettings.License
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.error.ApiError
import jetbrains.youtrack.gaprest.db.XodusDatabase
import org.glassfish.jersey.server.ContainerRequest

@Provider
@PreMatching
@Priority(Priorities.AUTHENTICATION + 4000)
class YouTrackLicenseFilter : ContainerRequestFilter {
  override fun filter(context: ContainerRequestContext) {
    val license = XodusDatabase.wrap(License::class.java, jetbrains.charisma.persistent.applicationMetaData as Entity) as License
    getLicenseError(license)?.let { error ->
      if (context !is ContainerRequest || !isAllowedRequest(context)) {
        abortWithError(context, "License error", error)
      }
    }
  }

  private fun isAllowedRequest(context: ContainerRequest): Boolean {
    // Paths must match exactly: with base path /api/, only /api/config passes, not /api/config/x.
    return ALLOWED_URIS.toSet { context.baseUri.path + it }.contains(context.requestUri.path)
  }

  private fun abortWithError(context: ContainerRequestContext, msg: String, what: String) {
    val json = Response.status(403).type(MediaType.APPLICATION_JSON).encoding(StandardCharsets.UTF_8.displayName())
    context.abortWith(json.entity(ApiError(msg, what)).build())
  }

  private fun getLicenseError(license: License) : String? {
    val licenseError = license.error
    // A stored license error takes precedence; the memory and setup checks run only when it is
    // null.
    if (licenseError == null && CharismaLicenseChecker.isNotEnoughPermGen()) {
      return "Not enough permanent generation memory."
    }
    if (licenseError == null && !license.setupComplete) {
      return "Setup not complete"
    }
    return licenseError
  }

  companion object {
    private val ALLOWED_URIS = listOf("config", "admin/globalSettings", "admin/users/me", "admin/hostedPlan", "token")
  }
}

/*
 * Serves a SAML auth module's metadata as XML over HTTP GET. It looks up the module by the path ID
 * inside a transaction and asks that module's authentication handler to build the XML from the
 * request's auth URL info. Data access failures are rethrown as REST exceptions, and an unknown ID
 * ends in a not-found error.
 */
package jetbrains.jetpass.auth.module.saml.dnq.rest

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.BeanParam
import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.NotFoundException
import javax.ws.rs.core.Context

import jetbrains.jetpass.auth.module.saml.dnq.persistence.XdSamlAuthModule
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.oauth.interactive.AuthUrlInfo
import jetbrains.jetpass.rest.common.wrapWithRestException

@Path("/oauth2/interactive/login/{module}/metadata")
class SamlAuthModuleResource {

    @GET
    @Produces("application/xml")
    fun getMetadata(@PathParam("module") moduleId: String, @Context request: HttpServletRequest, @BeanParam authUrl: AuthUrlInfo): String = legacyTransactional {
        // A null result from resolve skips the run block, so the elvis below throws
        // NotFoundException.
        XdSamlAuthModule.resolve(moduleId)
                ?.run {
                    try {
                        authenticationHandler.generateMetadataXml(authUrl)
                    } catch (e: DataAccessException) {
                        // Only DataAccessException is converted here; other exceptions from the
                        // handler propagate unchanged.
                        throw e.wrapWithRestException()
                    }
                } ?: throw NotFoundException("Cannot find SAML auth module with ID $moduleId.")
    }
}

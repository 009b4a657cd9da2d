/*
 * REST endpoints under /import, guarded by OAuth, that take a bundle of users or groups as JSON
 * and return the importer's report.
 */
package jetbrains.jetpass.importing.rest

import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

import jetbrains.jetpass.importing.dto.json.ImportReportJSON
import jetbrains.jetpass.importing.dto.json.UserBundleJSON
import jetbrains.jetpass.importing.dto.json.UserGroupBundleJSON
import jetbrains.jetpass.oauth2.rest.security.OAuth
import jetbrains.jetpass.oauth2.rest.security.OAuthResourceFilter

@Path("/import")
@Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
@OAuth
class ImportResource {

    @POST
    @Path("/users")
    fun uploadUsers(bundle : UserBundleJSON) : ImportReportJSON {
        // The !! throws if no security context is set for this request; the importer reads the
        // client service from it.
        val securityContext = OAuthResourceFilter.securityContext!!
        val importer = UserImporter(securityContext)
        // A bundle with no users list imports nothing and yields a report with an empty items
        // list.
        return importer.importAll(bundle.users ?: emptyList())
    }

    @POST
    @Path("/groups")
    fun uploadGroups(bundle : UserGroupBundleJSON): ImportReportJSON {
        val securityContext = OAuthResourceFilter.securityContext!!
        val importer = UserGroupImporter(securityContext)
        return importer.importAll(bundle.groups ?: emptyList())
    }
}

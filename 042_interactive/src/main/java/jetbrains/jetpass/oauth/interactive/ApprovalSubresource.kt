/*
 * Serves an OAuth approval step keyed by a CSRF token, with both endpoints looking the token up in
 * the approval store inside a transaction. GET returns the pending action's OAuth data as UTF-8
 * JSON, while POST hands the user's permit choice to that action.
 */
package jetbrains.jetpass.oauth.interactive

import com.intellij.hub.auth.OAuthClientValidationException
import javax.ws.rs.BeanParam
import javax.ws.rs.FormParam
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import jetbrains.jetpass.core.store.OneTimeStore
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.oauth2.server.ApproveAction
import jetbrains.jetpass.oauth2.server.getRedirectURL
import jetbrains.jetpass.spring.SpringUtils

class ApprovalSubresource {

    /**
     * Delegated to the Spring bean named approvalStore rather than supplied through a constructor.
     */
    val approvalStore: OneTimeStore<ApproveAction> by SpringUtils.bean("approvalStore")

    @GET
    @Path("/data")
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    fun get(
            @QueryParam("csrf") token: String,
            @BeanParam authUrl: AuthUrlInfo
    ) = legacyTransactional {

        // Read once into a local so the same store is both searched and passed to getOAuthData.
        val store = approvalStore
        val action = store.get(token)
        // An unknown token yields an empty 404, not an error page redirect as in post.
        if (action == null) {
            Response
                    .status(Response.Status.NOT_FOUND)
                    .build()
        } else {
            Response
                    .ok(action.getOAuthData(store, authUrl))
                    .build()
        }
    }

    @POST
    fun post(
            @FormParam("csrf") token: String,
            @FormParam("permit") permitted: Boolean
    ) = legacyTransactional {

        val approveAction = approvalStore.get(token)
        if (approveAction == null) {
            // unknown CSRF token: redirect to the error page
            val ex = OAuthClientValidationException.invalidCSRFCode()
            Response
                    .seeOther(ex.error.getRedirectURL())
                    .build()
        } else {
            // For a known token, whatever execute returns becomes the response.
            approveAction.execute(permitted)
        }
    }

}

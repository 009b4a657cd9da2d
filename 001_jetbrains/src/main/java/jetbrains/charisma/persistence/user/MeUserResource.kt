/*
 * Serves the current user as a single REST resource under admin/users/me. On each read it wraps
 * the logged-in user entity as a Me. It mixes in the test-email and test-jabber endpoints, which
 * get their user through doGet. Logout invalidates the HTTP session and then clears both the
 * server and client principals.
 */
package jetbrains.charisma.persistence.user

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.core.Context

import jetbrains.charisma.main.principalManager
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.Me
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.SingletonRootEntityResource
import jetbrains.youtrack.gaprest.db.XodusDatabase

import kotlin.reflect.KClass

@Path("admin/users/me")
class MeUserResource : SingletonRootEntityResource<Me>, DelegateBasedSubResourceGetter<Me>, TestEmailSender<Me>, TestJabberSender<Me> {

    override val baseType: KClass<out Me> get() = Me::class

    override fun doGet(): Me? {
        return XodusDatabase.wrap(Me::class.java, loggedInUser as Entity)
    }

    @Context
    lateinit var request: HttpServletRequest

    @POST
    @Path("logout")
    fun logout() {
        val session = request.getSession()
        if (session != null) {
            session!!.invalidate()
        }
        // Both principals are cleared even when there was no session, so the caller leaves with no
        // identity on either side.
        principalManager.unsetServerPrincipal()
        principalManager.setClientPrincipal(null)
    }
}

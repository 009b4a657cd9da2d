package jetbrains.jetpass.oauth2.server

import javax.ws.rs.core.Response
import jetbrains.jetpass.userManagement.persistence.dnq.XdService

/**
 * An authorization that waits for the user's consent: the client asks for access to the services
 * of the scope. It is kept under a CSRF key until the approval page answers; [execute] then builds
 * the response to the client, granting access when [approved] is true and declining it otherwise.
 */
abstract class ApproveAction(val client: XdService, val scope: Set<XdService>) {

    abstract fun execute(approved: Boolean): Response
}

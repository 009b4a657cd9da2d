/*
 * Serves the admin REST collection of Upsource servers, mapping stored UpsourceServerImpl entities
 * to UpsourceServer views. Reading the list and changing it use different permission checks.
 */
package jetbrains.youtrack.upsource.rest

import javax.ws.rs.Path
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.upsource.changes.UpsourceServerImpl
import kotlin.sequences.Sequence

@Path("admin/integrations/upsourceServers")
class UpsourceServersResource() : XodusRootEntitySequenceResource(transientEntityStore, *arrayOf(UpsourceServerImpl::class.java to UpsourceServer::class.java)) {


  override fun getAll(): Sequence<DatabaseEntity> {
    // Listing is allowed for users with application-admin read or project update permission;
    // otherwise assertAccess rejects the call before any entity is read.
    assertAccess(
            loggedInUser.hasPermission(Permission.ADMIN_READ_APP) ||
            loggedInUser.hasPermission(Permission.UPDATE_PROJECT)
    )

    return super.getAll()
  }

  /**
   * Changes require the stricter application-admin update permission.
   */
  override fun assertUpdateAccess() {
    assertAccess(loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP))
  }
}

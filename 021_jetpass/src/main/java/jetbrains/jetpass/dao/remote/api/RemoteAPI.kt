package jetbrains.jetpass.dao.remote.api

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.jetpass.dao.api.permissionCache.PermissionCache
import jetbrains.jetpass.dao.remote.api.authority.RemoteUserGroupDAO
import jetbrains.jetpass.rest.dto.UserJSON

/**
 * The data of a remote user service as the remote DAOs see it: the DAOs of the other kinds they
 * link to, the permission cache, and the sync that applies the service's change events to the DAOs'
 * stores (through [RemoteDAO.newEvent]).
 */
interface RemoteAPI {
    val userDAO: RemoteDAO<User, UserJSON, Partial.User>

    val userGroupDAO: RemoteUserGroupDAO

    val permissionCache: PermissionCache

    /**
     * Fetches the change events the service has sent since the last sync and applies them to the
     * DAOs now, so that a change just made through the service is seen by the next read.
     */
    fun syncNow()
}

package jetbrains.jetpass.dao.remote.api

import javax.ws.rs.WebApplicationException
import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.api.security.ProjectRole
import jetbrains.jetpass.client.BaseField
import jetbrains.jetpass.client.FieldPartial
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.NamedReadDAO
import jetbrains.jetpass.dao.api.permissionCache.PermissionQuery
import jetbrains.jetpass.dao.remote.api.util.packed.PackedID
import jetbrains.jetpass.rest.dto.AuthorityHolderJSON
import jetbrains.jetpass.rest.dto.ProjectRoleJSON

/**
 * A remote DAO of named authority holders (users groups, teams, services) that can also create,
 * change and delete them and give and take their project roles. Every change goes to the service
 * first; the store is synced after it succeeds.
 */
abstract class RemoteAuthHolderNamedMutableDAO<T : AuthorityHolder, J : AuthorityHolderJSON, P : BaseField>(defaultPartial: FieldPartial<P>)
    : RemoteDAO<T, J, P>(defaultPartial), NamedReadDAO<T> {

    protected abstract fun doCreate(json: J, partial: FieldPartial<P>): J

    protected abstract fun doUpdate(id: String, change: J)

    protected abstract fun doDelete(id: String, successor: String?)

    protected abstract fun doCreateRole(id: String, roleJSON: ProjectRoleJSON, partial: FieldPartial<Partial.ProjectRole>): ProjectRoleJSON

    protected abstract fun doDeleteRole(id: String, roleId: String)

    /**
     * The question about the rights of the holder with the id.
     */
    abstract fun getPermissionQuery(authHolderId: String): PermissionQuery

    @Throws(DataAccessException::class)
    override fun getFirstByName(name: String): T? = allItems.firstOrNull { it.name == name }

    /**
     * Creates the item in the service and gives it as stored here.
     */
    @Throws(DataAccessException::class)
    fun create(item: T): T {
        val json = remote(null) { doCreate(toJSON(item), defaultPartial) }
        remoteAPI.syncNow()
        return store(json, defaultPartial)
    }

    /**
     * Sends the fields set in the change to the service.
     */
    @Throws(DataAccessException::class)
    fun update(id: String, change: T) {
        remote(id) { doUpdate(id, toJSON(change)) }
        remoteAPI.syncNow()
    }

    /**
     * Deletes the item in the service; what belonged to it goes to the successor, if one is given.
     */
    @Throws(DataAccessException::class)
    fun delete(id: String, successor: String?) {
        remote(id) { doDelete(id, successor) }
        dataStore.remove(PackedID(id))
        remoteAPI.syncNow()
    }

    /**
     * Gives the holder the role (in the role's project) and gives the project role as the service
     * made it, with its id.
     */
    @Throws(DataAccessException::class)
    fun addProjectRole(id: String, role: ProjectRole): ProjectRoleJSON {
        val json = remote(id) { doCreateRole(id, if (role is ProjectRoleJSON) role else ProjectRoleJSON(role), FieldPartial(Partial.ProjectRole.ID)) }
        remoteAPI.syncNow()
        return json
    }

    /**
     * Takes the project role with the id from the holder.
     */
    @Throws(DataAccessException::class)
    fun removeProjectRole(id: String, roleId: String) {
        remote(id) { doDeleteRole(id, roleId) }
        remoteAPI.syncNow()
    }

    private inline fun <R> remote(id: String?, call: () -> R): R = try {
        call()
    } catch (ex: WebApplicationException) {
        throw wrapClientException(ex, id)
    }
}

package jetbrains.jetpass.dao.remote.api.util

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.client.BaseField
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.remote.api.RemoteDAO

/**
 * One end of a relation between two remote items (a group and its subgroup, a group and its user),
 * given by the DAO of its kind and the item's id.
 */
class IdRemoteRelationEnd<T : IdItem, J : IdItem, P : BaseField>(val dao: RemoteDAO<T, J, P>, val id: String) {

    /**
     * Checks that the item exists (loading it into the DAO's store) and gives its id.
     *
     * @throws jetbrains.jetpass.dao.api.ItemNotFoundException if there is no such item
     */
    @Throws(DataAccessException::class)
    fun checkExists(): String = dao.getNotNull(id).id

    /**
     * A reference to the item as JSON: only its id is set.
     */
    fun toJSON(): J = dao.newJSON(id)

    /**
     * The item of this end's kind with the given id, loaded through the DAO's store.
     */
    @Throws(DataAccessException::class)
    fun resolve(id: String): T = dao.getNotNull(id)
}

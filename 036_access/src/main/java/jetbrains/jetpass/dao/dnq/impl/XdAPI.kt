package jetbrains.jetpass.dao.dnq.impl

import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.security.Permission
import jetbrains.jetpass.dao.api.API
import jetbrains.jetpass.dao.api.ItemSequence
import jetbrains.jetpass.dao.api.RoleDAO
import jetbrains.jetpass.dao.api.ServiceDAO
import jetbrains.jetpass.dao.api.SettingsDAO
import jetbrains.jetpass.dao.api.UserDAO
import jetbrains.jetpass.dao.api.authority.UserGroupDAO
import jetbrains.jetpass.dao.api.permissionCache.PermissionCache
import jetbrains.jetpass.dao.api.security.PermissionDAO
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.pojo.api.security.PermissionImpl
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import kotlinx.dnq.query.asSequence

/**
 * The data of the user service for the code that reads it through [API] (the Spring bean "api"):
 * the users, services, groups, roles and settings of the [daoContainer], what the current principal
 * may read of them, the permissions of the store and the rights from [permissionCache].
 */
class XdAPI(private val daoContainer: JetPassDAOContainer, private val permissionCache: PermissionCache) : API {

    private val userDAO = object : UserDAO {
        override fun getGuest(): User = daoContainer.jetPassUserDAO.getGuest()
        override fun get(id: String): User? = daoContainer.jetPassUserDAO[id]
        override fun getAllItems(): ItemSequence<User> = ListSequence(daoContainer.jetPassUserDAO.allItems)
    }

    private val serviceDAO = object : ServiceDAO {
        override fun get(id: String): Service? = daoContainer.jetPassServiceDAO[id]
        override fun getAllItems(): ItemSequence<Service> = ListSequence(daoContainer.jetPassServiceDAO.allItems)
        override fun getFirstByName(name: String): Service? = allItems.firstOrNull { it.name == name }
    }

    /** Anybody may read the permissions (their keys and names), as the roles that hold them show. */
    private val permissionDAO = object : PermissionDAO {
        override fun get(id: String): Permission? = legacyTransactional { XdPermission.resolve(id)?.let { wrap(it) } }
        override fun getAllItems(): ItemSequence<Permission> = ListSequence(legacyTransactional {
            XdPermission.all().asSequence().map { wrap(it) }.toList()
        })
        override fun getFirstByName(name: String): Permission? = allItems.firstOrNull { it.name == name }

        private fun wrap(xd: XdPermission): Permission = PermissionImpl().apply {
            setId(xd.uuid)
            setName(xd.name)
            setKey(xd.key)
            setDescription(xd.description)
        }
    }

    override fun getUserDAO(): UserDAO = userDAO

    override fun getUserGroupDAO(): UserGroupDAO = daoContainer.userGroupDAO

    override fun getServiceDAO(): ServiceDAO = serviceDAO

    override fun getRoleDAO(): RoleDAO = daoContainer.roleDAO

    override fun getPermissionDAO(): PermissionDAO = permissionDAO

    override fun getSettingsDAO(): SettingsDAO = daoContainer.settingsDAO

    override fun getPermissionCache(): PermissionCache = permissionCache

    /** Items read into memory; like the entity sequences, it knows no search query but the empty one. */
    private class ListSequence<T>(items: List<T>) : ItemSequence<T> {
        private val items = ArrayList(items)

        override fun iterator(): MutableIterator<T> = items.iterator()

        override fun query(query: String?): ItemSequence<T> {
            if (query.isNullOrEmpty()) return this
            throw UnsupportedOperationException("Unsupported query: \"$query\"")
        }
    }
}

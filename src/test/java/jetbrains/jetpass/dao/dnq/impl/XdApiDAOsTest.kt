package jetbrains.jetpass.dao.dnq.impl

import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.query.parser.QueryExecuteException
import jetbrains.jetpass.service.api.DefaultUserGroup
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.service.bean.HubRoles
import jetbrains.jetpass.service.bean.JetPassServiceRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

/**
 * The searches of the groups and roles of the started service (the API DAOs of its DAO
 * container) in the search language: the built-in group that gives the observer role globally,
 * until its member is excluded, and the roles that hold a permission.
 */
class XdApiDAOsTest {
    @get:Rule
    val service = JetPassServiceRule()

    @Test
    fun searchesGroupsAndRoles() {
        val adminId = service.restoreAdmin("Adm1n-s3cret")
        val container = service.context.getBean(JetPassDAOContainer::class.java)
        service.context.getBean(HubPrincipalManager::class.java).runAsRoot {
            val global = container.jetPassProjectDAO.global.id
            val observer = container.jetPassRoleDAO.allItems.first { it.key == HubRoles.observerRole.key }
            val groups = container.userGroupDAO
            val registered = groups.getFirstByName(DefaultUserGroup.REGISTERED_USERS)!!

            fun names(query: String) = groups.allItems.query(query).map { it.name }
            assertEquals(listOf(DefaultUserGroup.REGISTERED_USERS), names("access(project: {$global}, with: {${observer.id}})"))
            assertEquals(listOf(DefaultUserGroup.REGISTERED_USERS), names("access(project: {$global}, with: {${observer.permissions.first().id}}) and not user: {$adminId}"))
            groups.addUser(registered.id, adminId)
            assertEquals(emptyList<String>(), names("access(project: {$global}, with: {${observer.id}}) and not user: {$adminId}"))

            val permission = observer.permissions.first().id
            val holders = container.roleDAO.allItems.query("permission: {$permission}").map { it.id }
            assertEquals(container.jetPassRoleDAO.allItems.filter { role -> role.permissions.any { it.id == permission } }.map { it.id }, holders)
            try {
                groups.allItems.query("owner: {$adminId}").toList()
                throw AssertionError("An unknown field is searched")
            } catch (expected: QueryExecuteException) {
            }
        }
    }
}

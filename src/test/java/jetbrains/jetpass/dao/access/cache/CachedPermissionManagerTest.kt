/*
 * Gives CachedPermissionManager a fake cache and DAO built from dynamic proxies, so its output can
 * be checked against the fixed access table. The DAO's item sequence records every filter it is
 * queried with and then iterates the four permissions in order. Each cache lookup returns a new
 * query object that keeps the permission id it was narrowed to and reads its answers for that id
 * from the table.
 */
package jetbrains.jetpass.dao.access.cache

import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.security.Permission
import jetbrains.jetpass.dao.api.ItemSequence
import jetbrains.jetpass.dao.api.permissionCache.PermissionCache
import jetbrains.jetpass.dao.api.permissionCache.PermissionQuery
import jetbrains.jetpass.dao.api.security.PermissionDAO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.lang.reflect.Proxy

/** The permissions an account holds, as the permission cache answers for each permission the query finds. */
class CachedPermissionManagerTest {
    /** permission id -> (can access, can access globally, accessible projects) */
    private val access = mapOf(
            "read-issue" to Triple(true, false, listOf("p1", "p2")),
            "create-project" to Triple(true, true, emptyList<String>()),
            "read-user" to Triple(true, false, emptyList<String>()),
            "delete-project" to Triple(false, false, emptyList<String>()))
    /**
     * Only read-user is marked global on the permission itself, and delete-project is the one the
     * cache refuses.
     */
    private val permissions = listOf(permission("read-issue", false), permission("create-project", false),
            permission("read-user", true), permission("delete-project", false))
    /**
     * The filters the DAO's sequence was queried with, in call order, null included.
     */
    private val asked = mutableListOf<String?>()

    /**
     * Every lookup, whatever the principal kind or transitivity, returns a new query, so the
     * answers depend only on the permission id.
     */
    private val cache = object : PermissionCache {
        override fun user(userId: String) = query()
        override fun user(userId: String, transitive: Boolean) = query()
        override fun group(groupId: String) = query()
        override fun group(groupId: String, transitive: Boolean) = query()
        override fun service(serviceId: String) = query()
        override fun team(teamId: String) = query()
    }

    /**
     * Project and role narrowing return the query unchanged, and any answer read before
     * withPermission fails on the null id.
     */
    private fun query() = object : PermissionQuery {
        var permission: String? = null
        override fun toProject(projectId: String?) = this
        override fun withPermission(permissionId: String?) = apply { permission = permissionId }
        override fun withRole(roleId: String?) = this
        override fun canAccess() = access.getValue(permission!!).first
        override fun canAccessGlobal() = access.getValue(permission!!).second
        override fun getAccessibleProjects(): Iterable<String> = access.getValue(permission!!).third
    }

    /**
     * getAllItems returns a sequence proxy whose query records its filter and returns the proxy
     * itself, and whose iterator walks the permissions list.
     */
    private val manager = CachedPermissionManager(cache, fake<PermissionDAO>("getAllItems" to fake<ItemSequence<Permission>>()))

    @Test
    fun accessiblePermissionsAreGlobalOrListTheirProjects() {
        val cached = manager.getCachedPermissions(fake<User>("getId" to "u1", "isBanned" to false), "name: read")
        // The filter reaches the DAO's sequence query exactly once and unchanged.
        assertEquals(listOf("name: read"), asked)
        // delete-project is dropped because the cache denies access; only read-issue, which is not
        // global, lists projects, and both global permissions carry null.
        assertEquals(listOf("read-issue" to listOf("p1", "p2"), "create-project" to null, "read-user" to null),
                cached.map { it.permission.id to it.projectUUIDs })
        // read-user is global through its own flag, and create-project through the cache's global
        // answer.
        assertEquals(listOf(false, true, true), cached.map { it.isGlobal })
    }

    @Test
    fun bannedUsersHoldNothingAndOtherPrincipalsAreRefused() {
        assertTrue(manager.getCachedPermissions(fake<User>("getId" to "u1", "isBanned" to true), null).isEmpty())
        // A principal that is not a User is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) {
            manager.getCachedPermissions(fake<AuthorityHolder>("getId" to "x"), null)
        }
    }

    private fun permission(id: String, global: Boolean) = fake<Permission>("getId" to id, "isGlobal" to global)

    /** An instance of the interface answering the named methods; a query of a sequence gives the permissions. */
    private inline fun <reified T> fake(vararg answers: Pair<String, Any>): T =
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { proxy, method, args ->
                when (method.name) {
                    "query" -> proxy.also { asked += args[0] as String? }
                    "iterator" -> permissions.iterator()
                    "toString" -> T::class.java.simpleName
                    else -> answers.toMap()[method.name]
                }
            } as T
}

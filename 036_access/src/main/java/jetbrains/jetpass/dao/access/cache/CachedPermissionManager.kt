/*
 * Builds the list of permissions an authority holder can use, with each one's scope, from the
 * permission cache and the permission DAO. It chooses the cache query that matches the principal's
 * type and then checks every permission the optional query string selects. Banned users get an
 * empty list without any lookup. A debug line logs the size of each result.
 */
package jetbrains.jetpass.dao.access.cache

import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.dao.api.permissionCache.PermissionCache
import jetbrains.jetpass.dao.api.security.PermissionDAO

import mu.KLogging

class CachedPermissionManager(
    private val permissionCache: PermissionCache,
    private val permissionDAO: PermissionDAO
) {

    fun getCachedPermissions(principal: AuthorityHolder, query: String?): List<CachedPermission> {
        // Only users, groups, services and project teams are supported, and any other holder
        // throws IllegalArgumentException.
        val permissionQuery = when (principal) {
            is User -> permissionCache.user(principal.id)
            is UserGroup -> permissionCache.group(principal.id)
            is Service -> permissionCache.service(principal.id)
            is ProjectTeam -> permissionCache.team(principal.id)
            else -> throw IllegalArgumentException()
        }
        // isBanned is compared with true, so a null flag counts as not banned.
        val banned = principal is User && principal.isBanned == true
        val cachedPermissions = (if (banned) emptyList() else {
            permissionDAO.allItems.query(query).asSequence().mapNotNull { permission ->
                permissionQuery.withPermission(permission.id)
                if (permissionQuery.canAccess()) {
                    // A permission counts as global if the principal has global access or the
                    // permission itself is global, and then no project list is kept; isGlobal must
                    // be non-null here or `!!` throws.
                    if (permissionQuery.canAccessGlobal() || permission.isGlobal!!) {
                        CachedPermission(permission, true)
                    } else {
                        // Otherwise the scope is narrowed to the projects the cache reports as
                        // accessible for this permission.
                        CachedPermission(permission, false, permissionQuery.accessibleProjects.toList())
                    }
                } else {
                    null
                }
            }.toList()
        }).toList()
        logger.debug { "Returned ${cachedPermissions.size} for account: ${principal.id}${if (banned) "[banned]" else ""}" }
        return cachedPermissions
    }

    companion object : KLogging()
}

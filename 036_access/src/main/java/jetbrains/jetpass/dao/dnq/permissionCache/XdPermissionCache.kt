package jetbrains.jetpass.dao.dnq.permissionCache

import jetbrains.jetpass.dao.api.permissionCache.PermissionCache
import jetbrains.jetpass.dao.api.permissionCache.PermissionQuery
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdGlobalProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.query.asSequence

/**
 * Answers questions about rights from the stored roles, each time they are asked: a principal has
 * a permission in a project if one of its roles there (or in the global project) holds it. A user
 * also has the roles of its groups and of the teams it (or one of its groups) is in; a group has
 * the roles of the teams it is in.
 */
open class XdPermissionCache : PermissionCache {

    override fun user(userId: String): PermissionQuery = user(userId, true)

    override fun user(userId: String, transitive: Boolean): PermissionQuery = Query {
        val user = XdBaseUser.resolve(userId) ?: return@Query emptySequence()
        if (user.banned) return@Query emptySequence()
        val own = user.projectRoles.asSequence()
        if (!transitive) return@Query own
        val groups = XdBaseUserGroup.of(user)
        val teams = XdProjectTeam.all().asSequence().filter { team ->
            team.users.asSequence().any { it == user } || team.groups.asSequence().any { it in groups }
        }
        own + groups.asSequence().flatMap { it.projectRoles.asSequence() } + teams.flatMap { it.projectRoles.asSequence() }
    }

    override fun group(groupId: String): PermissionQuery = group(groupId, true)

    override fun group(groupId: String, transitive: Boolean): PermissionQuery = Query {
        val group = XdBaseUserGroup.resolve(groupId) ?: return@Query emptySequence()
        val own = group.projectRoles.asSequence()
        if (!transitive) return@Query own
        own + XdProjectTeam.all().asSequence()
                .filter { team -> team.groups.asSequence().any { it == group } }
                .flatMap { it.projectRoles.asSequence() }
    }

    override fun service(serviceId: String): PermissionQuery = Query {
        XdService.resolve(serviceId)?.projectRoles?.asSequence() ?: emptySequence()
    }

    override fun team(teamId: String): PermissionQuery = Query {
        XdProjectTeam.resolve(teamId)?.projectRoles?.asSequence() ?: emptySequence()
    }

    /** A question over the project roles [roles] gives, read in a transaction when answered. */
    private class Query(private val roles: () -> Sequence<XdProjectRole>) : PermissionQuery {
        private var projectId: String? = null
        private var permissionId: String? = null
        private var roleId: String? = null

        override fun toProject(projectId: String?): PermissionQuery = apply { this.projectId = projectId }

        override fun withPermission(permissionId: String?): PermissionQuery = apply { this.permissionId = permissionId }

        override fun withRole(roleId: String?): PermissionQuery = apply { this.roleId = roleId }

        /** The project roles that give what is asked, in any project. */
        private fun matching(): Sequence<XdProjectRole> = roles().filter { projectRole ->
            (roleId == null || projectRole.role.uuid == roleId) &&
                    (permissionId == null || projectRole.role.permissions.asSequence().any { it.uuid == permissionId })
        }

        override fun canAccess(): Boolean = legacyTransactional {
            val project = projectId
            matching().any { project == null || it.project is XdGlobalProject || it.project.uuid == project }
        }

        override fun canAccessGlobal(): Boolean = legacyTransactional {
            matching().any { it.project is XdGlobalProject }
        }

        /** All projects if what is asked is given in the global project. */
        override fun getAccessibleProjects(): Iterable<String> = legacyTransactional {
            val projects = matching().map { it.project }.toList()
            if (projects.any { it is XdGlobalProject }) {
                XdProject.all().asSequence().map { it.uuid }.toList()
            } else {
                projects.map { it.uuid }.distinct()
            }
        }
    }
}

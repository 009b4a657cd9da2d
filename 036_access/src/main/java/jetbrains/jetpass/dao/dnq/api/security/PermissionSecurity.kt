package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdGlobalProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.allProjectRoles

/**
 * Security by permissions: the principal may do an operation if a role it has (itself or through
 * its groups) holds the operation's permission in the global project, or (for creating in a
 * project) in that project. A missing principal may do nothing; [principal] gives the current one.
 */
open class PermissionSecurity<XD>(
        private val principal: () -> XdBaseUser?,
        private val createKey: String,
        private val readKey: String,
        private val updateKey: String,
        private val deleteKey: String
) : CreateGlobalSecurity<XD> {

    protected fun has(permissionKey: String, project: XdProject? = null): Boolean {
        val user = principal() ?: return false
        if (user.banned) return false
        return user.allProjectRoles().any { projectRole ->
            (projectRole.project is XdGlobalProject || (project != null && projectRole.project == project)) &&
                    projectRole.role.hasPermission(permissionKey)
        }
    }

    override fun canRead(entity: XD?): Boolean = has(readKey)

    override fun canReadAll(): Boolean = has(readKey)

    override fun canCreate(project: XdProject?): Boolean = has(createKey, project)

    override fun canUpdate(entity: XD): Boolean = has(updateKey)

    override fun canDelete(entity: XD?): Boolean = has(deleteKey)
}

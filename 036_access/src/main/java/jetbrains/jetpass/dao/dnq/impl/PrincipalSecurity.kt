package jetbrains.jetpass.dao.dnq.impl

import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.dao.dnq.api.security.CreateGlobalSecurity
import jetbrains.jetpass.oauth2.rest.security.OAuthResourceFilter
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdGlobalProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.allProjectRoles
import kotlinx.dnq.query.asSequence

/**
 * The permission security of the entities of one kind for the principal the thread acts for: the
 * one [HubPrincipalManager] runs as, else the authority holder of the REST request
 * ([OAuthResourceFilter.securityContext]).
 *
 * Root, and the user service itself (its root service), may do everything. A user (unless
 * banned), a group or another service may do an operation if one of its roles (a user's own or
 * its groups') holds the operation's permission in the global project, or (for creating in a
 * project) in that project. Without a principal nothing is permitted. Needs a transaction.
 */
class PrincipalSecurity<XD>(
        private val principalManager: HubPrincipalManager,
        private val createKey: String,
        private val readKey: String,
        private val updateKey: String,
        private val deleteKey: String
) : CreateGlobalSecurity<XD> {

    private val principal: AuthorityHolder?
        get() = principalManager.principal ?: OAuthResourceFilter.securityContext?.authorityHolder

    /** The roles of the principal; null if it may do nothing. */
    private fun roles(holder: AuthorityHolder): Sequence<XdProjectRole>? {
        val id = holder.id ?: return null
        XdBaseUser.resolve(id)?.let { user -> return if (user.banned) null else user.allProjectRoles() }
        XdBaseUserGroup.resolve(id)?.let { return it.projectRoles.asSequence() }
        XdService.resolve(id)?.let { return it.projectRoles.asSequence() }
        return null
    }

    private fun has(permissionKey: String, project: XdProject? = null): Boolean {
        if (principalManager.isRoot) return true
        val holder = principal ?: return false
        if (holder.id != null && holder.id == XdRoots.rootService.uuid) return true
        return roles(holder)?.any { projectRole ->
            (projectRole.project is XdGlobalProject || (project != null && projectRole.project == project)) &&
                    projectRole.role.hasPermission(permissionKey)
        } ?: false
    }

    override fun canRead(entity: XD?): Boolean = has(readKey)

    override fun canReadAll(): Boolean = has(readKey)

    override fun canCreate(project: XdProject?): Boolean = has(createKey, project)

    override fun canUpdate(entity: XD): Boolean = has(updateKey)

    override fun canDelete(entity: XD?): Boolean = has(deleteKey)
}

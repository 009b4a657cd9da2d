package jetbrains.jetpass.dao.dnq.impl

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.module.LoginContext
import jetbrains.jetpass.auth.module.dnq.authentication.UsernamePasswordCredentials
import jetbrains.jetpass.dao.api.RoleDAO
import jetbrains.jetpass.dao.api.SettingsDAO
import jetbrains.jetpass.dao.api.authority.UserGroupDAO
import jetbrains.jetpass.dao.dnq.api.AuthModuleDAO
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassFeatureDAO
import jetbrains.jetpass.dao.dnq.api.JetPassSettingsDAO
import jetbrains.jetpass.dao.dnq.authModule.ExternalAuthModuleProvider
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.service.api.builtin.BuiltinPermission
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import kotlinx.dnq.XdModel

/**
 * The DAOs of the user service over its DNQ store (the Spring bean "daoContainer"). It makes the
 * entity DAOs and the login; what the principal may do is checked against [principalManager].
 * The auth module providers are the [ExternalAuthModuleProvider] beans of the Spring context.
 *
 * The API DAOs of user groups, roles and settings, the settings entity DAO and the feature DAO
 * are given to the container (Spring properties), not made by it.
 */
class JetPassDAOContainerImpl(private val principalManager: HubPrincipalManager) : JetPassDAOContainer {

    override lateinit var userGroupDAO: UserGroupDAO
    override lateinit var roleDAO: RoleDAO
    override lateinit var settingsDAO: SettingsDAO
    override lateinit var jetPassSettingsDAO: JetPassSettingsDAO
    override lateinit var jetPassFeatureDAO: JetPassFeatureDAO

    private fun <XD> security(entity: String) = PrincipalSecurity<XD>(principalManager,
            "jetbrains.jetpass.$entity-create", "jetbrains.jetpass.$entity-read",
            "jetbrains.jetpass.$entity-update", "jetbrains.jetpass.$entity-delete")

    override val jetPassUserDAO = XdUserDAO(security("user"))

    override val jetPassProjectDAO = XdProjectDAO(security("project"))

    override val jetPassRoleDAO = XdRoleDAO(security("role"))

    /** Project roles are read with their projects and given with the project role permission. */
    override val jetPassProjectRoleDAO = XdProjectRoleDAO(
            PrincipalSecurity(principalManager,
                    BuiltinPermission.createProjectRolePermissionKey, BuiltinPermission.readProjectPermissionKey,
                    BuiltinPermission.createProjectRolePermissionKey, BuiltinPermission.deleteProjectRolePermissionKey),
            { jetPassProjectDAO }, { jetPassRoleDAO })

    override val jetPassUserGroupDAO = XdUserGroupDAO(security("group"), { jetPassProjectRoleDAO.security }, { jetPassProjectRoleDAO })

    override val jetPassServiceDAO = XdServiceDAO(security("service"))

    override val jetPassAuthModuleDAO: XdAuthModuleDAO = XdAuthModuleDAO(security("authProvider"),
            { SpringUtils.getSpringContext()?.getBeansOfType(ExternalAuthModuleProvider::class.java)?.values ?: emptyList() },
            { jetPassUserDetailsDAO })

    /** The details are read and changed with the user they belong to. */
    override val jetPassUserDetailsDAO = XdUserDetailsDAO(security("user"), { jetPassUserDAO }, { jetPassAuthModuleDAO })

    override val authModuleDAO: AuthModuleDAO = object : AuthModuleDAO {
        override fun loginUser(username: String, password: String, strict: Boolean): User =
                loginUser(username, password, null, strict)

        override fun loginUser(username: String, password: String, clientServiceId: String?, strict: Boolean): User {
            val credentials = UsernamePasswordCredentials(username, password, LoginContext.Basic(null, null, clientServiceId))
            return jetPassAuthModuleDAO.login(credentials, strict).user
        }
    }

    /**
     * The API type of the entity type: the name of the JSON type of its kind as the REST API
     * names it ("user" for UserJSON, "usergroup" for UserGroupJSON, ...); null for entities the
     * API does not show.
     */
    override fun getAPIType(entityType: String): String? {
        var node = XdModel.hierarchy[entityType]
        while (node != null) {
            apiTypes[node.entityType.entityClass]?.let { return it }
            node = node.parentNode
        }
        return null
    }

    private val apiTypes: Map<Class<*>, String> = mapOf(
            XdBaseUser::class.java to "user",
            XdBaseUserGroup::class.java to "usergroup",
            XdBaseUserDetails::class.java to "details",
            XdService::class.java to "service",
            XdProject::class.java to "project",
            XdProjectRole::class.java to "projectrole",
            XdRole::class.java to "role",
            XdPermission::class.java to "permission",
            XdResource::class.java to "resource",
            XdAuthModule::class.java to "authmodule")
}

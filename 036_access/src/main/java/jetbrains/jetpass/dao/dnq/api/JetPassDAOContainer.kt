package jetbrains.jetpass.dao.dnq.api

import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.api.authority.module.Credentials
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.api.security.ProjectRole
import jetbrains.jetpass.api.security.Role
import jetbrains.jetpass.api.settings.Settings
import jetbrains.jetpass.auth.module.dnq.authentication.login.OneTimeMessage
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.RoleDAO
import jetbrains.jetpass.dao.api.SettingsDAO
import jetbrains.jetpass.dao.api.authority.UserGroupDAO
import jetbrains.jetpass.dao.dnq.api.authority.JetPassUserDAO
import jetbrains.jetpass.dao.dnq.api.authority.JetPassUserDetailsDAO
import jetbrains.jetpass.dao.dnq.api.authority.JetPassUserGroupDAO
import jetbrains.jetpass.dao.dnq.api.security.CreateGlobalSecurity
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule

/**
 * The DAOs of the user service over its DNQ store: the API DAOs the other services use, and the
 * entity DAOs the service's own code uses.
 */
interface JetPassDAOContainer {
    // ---- API DAOs
    val userGroupDAO: UserGroupDAO
    val roleDAO: RoleDAO
    val settingsDAO: SettingsDAO

    /** Logs users in with any applicable auth module. */
    val authModuleDAO: AuthModuleDAO

    // ---- entity DAOs
    val jetPassUserDAO: JetPassUserDAO
    val jetPassUserGroupDAO: JetPassUserGroupDAO
    val jetPassUserDetailsDAO: JetPassUserDetailsDAO
    val jetPassServiceDAO: JetPassMutableDAO<Service, XdService>
    val jetPassProjectDAO: JetPassProjectDAO
    val jetPassProjectRoleDAO: JetPassMutableDAO<ProjectRole, XdProjectRole>
    val jetPassRoleDAO: JetPassMutableDAO<Role, XdRole>
    val jetPassSettingsDAO: JetPassSettingsDAO
    val jetPassAuthModuleDAO: JetPassAuthModuleDAO
    val jetPassFeatureDAO: JetPassFeatureDAO

    /** The name of the API type of the entity type (e.g. "user" for a user entity), or null if it has none. */
    fun getAPIType(entityType: String): String?
}

/** Checks credentials against the auth modules. */
interface AuthModuleDAO {
    /** The user the login and password belong to; throws if no enabled module accepts them. */
    @Throws(DataAccessException::class)
    fun loginUser(username: String, password: String, strict: Boolean): User

    /** The same, for the client service with the id (null: the service itself). */
    @Throws(DataAccessException::class)
    fun loginUser(username: String, password: String, clientServiceId: String?, strict: Boolean): User
}

/** The auth modules, and the login with them. */
interface JetPassAuthModuleDAO : JetPassMutableDAO<AuthModule, XdAuthModule> {
    /**
     * Logs in with the first applicable module that accepts the credentials, creating the user or
     * the user details if the module allows; gives the user details the login used.
     */
    @Throws(DataAccessException::class)
    fun login(credentials: Credentials, strict: Boolean): UserDetails

    /** The messages stored under the token by [putMessages], once; null if unknown or taken. */
    fun getMessages(token: String): List<OneTimeMessage>?

    /** Stores messages known by their codes for the login page and returns their token. */
    fun putMessages(codes: Array<String>): String
}

/** The projects. */
interface JetPassProjectDAO : JetPassMutableDAO<Project, XdProject> {
    /** The global project. */
    val global: Project
}

/** The settings, which exist once each. */
interface JetPassSettingsDAO : JetPassMutableDAO<Settings, XdUUIDObject> {
    override val security: CreateGlobalSecurity<XdUUIDObject>
}

/** The features that can be switched on and off. */
interface JetPassFeatureDAO {
    /** True if the feature with the id is on; false if it is off or unknown, or reading it fails. */
    fun isEnabledSafe(featureId: String): Boolean
}

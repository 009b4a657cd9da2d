/*
 * Holds the startup configuration of the Hub main application and writes it into the persistent
 * store when init runs. The constructor builds the built-in defaults: two free licenses, the
 * descriptor of the built-in service, a registered-users group and the admin account. Mutable
 * fields such as the backup options, redirect URIs, frontEndUri and resetRolePermissions are only
 * read by init, so they must be set before it is called. init starts event listening and suspends
 * permission cache updates. It runs migrations with EventListener suspended, then, as the stored
 * root service's principal, applies the base service, settings, service record, groups, ultimate
 * role and admin, in that order. jetPassService is an in-memory template whose id is overwritten
 * with the stored id during init.
 */
package jetbrains.jetpass.service.bean

import java.util.HashSet

import jetbrains.jetpass.api.security.Role
import jetbrains.jetpass.dao.api.permissionCache.PermissionCacheUpdater
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.resolveOrNull
import jetbrains.jetpass.dao.dnq.api.wrap
import jetbrains.jetpass.dao.dnq.api.event.EventListener
import jetbrains.jetpass.dao.dnq.api.event.JetPassEventListener
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.service.api.DefaultUserGroup
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.jetpass.service.api.ReleaseDateParser
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.migration.MigrationContainer

import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.iterator
import kotlinx.dnq.query.query

import mu.KLogging

class JetPassMainAppImpl : JetPassMainApp {

    /**
     * Written over the stored public settings on every init, in initSettings.
     */
    val publicSettings = jetbrains.jetpass.pojo.api.settings.PublicSettingsImpl()
    /**
     * Applied over the stored license only when its name or key is non-empty; otherwise it is
     * ignored.
     */
    val licenseSettings = jetbrains.jetpass.pojo.api.settings.LicenseSettingsImpl()

    /**
     * Fallback written when the stored license lacks a key or a name and the instance is not
     * hosted.
     */
    val freeLicenseSettings: jetbrains.jetpass.pojo.api.settings.LicenseSettingsImpl
    /**
     * Same fallback as freeLicenseSettings, used instead of it when isHostedInstance is true.
     */
    val freeHostedLicenseSettings: jetbrains.jetpass.pojo.api.settings.LicenseSettingsImpl

    /**
     * Set in the init block from freeHostedLicenseSettings.licenseName, so it always equals that
     * name.
     */
    override val freeHostedLicenseName: String?

    val jetPassService: jetbrains.jetpass.pojo.api.ServiceImpl
    override var hubInstallationType: String? = null
    override var masterServiceID: String? = null
    override var aprioryVerifiedServiceIds: Set<String> = emptySet()
    /**
     * Written over the stored SMTP settings on every init, with no emptiness check.
     */
    val smtpSettings = jetbrains.jetpass.pojo.api.settings.SMTPSettingsImpl()
    /**
     * Written over the stored Jabber settings on every init, like smtpSettings.
     */
    val jabberSettings = jetbrains.jetpass.pojo.api.settings.JabberSettingsImpl()

    /**
     * Stored directly on the root backup settings entity, and only when non-empty.
     */
    var backupFolder: String? = null
    /**
     * Applied whenever non-null, even when empty; a DataAccessException from the update is logged
     * as a warning and startup continues.
     */
    var backupCronExpression: String? = null
    /**
     * Applied whenever non-null, through a separate BackupSettingsImpl; unlike the cron
     * expression, a failure here is not caught.
     */
    var backupCountToKeep: Int? = null
    /**
     * Stored directly on the root import settings entity, and only when non-empty.
     */
    var importFolder: String? = null

    val jetPassMigrationContainer: MigrationContainer by SpringUtils.bean(null, false)
    /**
     * Given to admin as its only role, exposed as auth.ultimateRoleKey, and granted every stored
     * permission by initRoles when a reset is requested.
     */
    val ultimateRole: Role = HubRoles.systemAdminRole
    /**
     * Templates for groups created by initBuiltinUserGroups; they are used only while the store
     * holds no user group at all.
     */
    val groups: List<jetbrains.jetpass.pojo.api.authority.UserGroupImpl>
    val admin: jetbrains.jetpass.service.bean.Admin
    /**
     * The uri of each entry is added to the service's redirect URIs in initBaseService; null means
     * none are added.
     */
    var pluggedRedirectURIs: List<PluggedRedirectURI>? = null

    /**
     * Gates all of initRoles: when false, neither the default roles are reset nor the ultimate
     * role is looked up, created or given permissions.
     */
    var resetRolePermissions = false
    /**
     * Added to the redirect URIs only when non-null and non-empty.
     */
    var frontEndUri: String? = null

    val daoContainer: JetPassDAOContainer by SpringUtils.bean(null, false)
    /**
     * Looked up on every access rather than cached; the nullable type lets init skip it with ?.
     * when no bean is found.
     */
    val eventListener: JetPassEventListener? get() = SpringUtils.findBean(JetPassEventListener::class.java, null)
    /**
     * Looked up on every access; init suspends it before migrations and resumes it in a finally
     * block.
     */
    val permissionCacheUpdater: PermissionCacheUpdater? get() = SpringUtils.findBean(PermissionCacheUpdater::class.java, null)
    val hubPrincipalManager: HubPrincipalManager by SpringUtils.bean(null, false)

    override var isImportAuditDisabled = false

    /**
     * Read once at construction with Boolean.getBoolean, so it is true only when that system
     * property equals "true" (case-insensitive); later changes to the property are not seen.
     */
    override val isHostedInstance: Boolean = java.lang.Boolean.getBoolean(JetPassMainApp.IS_JETPASS_HOSTED)

    override var hostedLicenseName: String? = null
    override var hostedInstanceDomain: String? = null
    /**
     * On a hosted instance the getter returns true whatever was stored, so setting false there has
     * no effect.
     */
    override var isUpdateCheckDisabled = false
        get() = isHostedInstance || field

    override var confDirectoryPath: String? = null

    override var defaultTop = 100

    /**
     * Created per instance; its computed members read admin and ultimateRole of this object.
     */
    override val auth = AuthDataImpl()

    /**
     * An inner class, so adminLogin and ultimateRoleKey are read from the outer admin and
     * ultimateRole on each access instead of being copied.
     */
    inner class AuthDataImpl : JetPassMainApp.AuthData {

        // Starts empty; it is only a mutable holder here, and its initial capacity of 2 does not
        // limit its size.
        override val allowedJBALogins = HashSet<String>(2)
        override var isExternalAuthDisabled = false
        override var isBasicAuthDisabled = false
        override var defaultGithubScope = "user:email,read:org"
        override val adminLogin: String
            get() = admin.login
        override val ultimateRoleKey: String
            get() = ultimateRole.key
        override var useOldLdapUserIdScheme = false
    }

    /**
     * Order matters here: freeHostedLicenseName is read after the hosted license name is set, and
     * admin.roles uses ultimateRole, which is initialised before this block runs.
     */
    init {
        freeLicenseSettings = jetbrains.jetpass.pojo.api.settings.LicenseSettingsImpl()
        freeLicenseSettings.licenseName = "Hub Default"
        // The key is written across several lines, and the regex strips all whitespace so the
        // stored key has no line breaks.
        freeLicenseSettings.licenseKey = """fb7322c2c89e87db60045c9a93b948411
9346e68b3e2cd2a7285c735f1a9310873
bd34b7b89c2913a33bf3af7bc6c548ace
9182ec05015589b103004bb2fe0e2c757
165b16dd0dd9b8758d60a3523b0e43163
dfcf25da3ad9dc12fabd8dd29a937894f
afa0a2c10df30adf27ae3efee981ff3d0
01e9702f428317276ae875f24""".replace("\\s".toRegex(), "")

        freeHostedLicenseSettings = jetbrains.jetpass.pojo.api.settings.LicenseSettingsImpl()
        freeHostedLicenseSettings.licenseName = "Hub Hosted Default"
        // Whitespace is stripped the same way as for the non-hosted key.
        freeHostedLicenseSettings.licenseKey = """16bf7e9af2a71394b3307df0e13e71c92
e3d22301f37107ff5770aea95caba1e78
177fc2a93b16645d6beb92312761d0a9b
6e4d421bdbe544f2804a3a845e73c7ece
752a0f0b0843e6188c72f5e94004f100b
5067255c05395e798d6dff15a8a31a119
eb064317f03480430c895ce755ba93b0f
0de47dba330f1fc5036c175768""".replace("\\s".toRegex(), "")
        // Copied after licenseName is assigned above; read earlier, the name would still be null.
        freeHostedLicenseName = freeHostedLicenseSettings.licenseName

        // Template for the built-in service; initConnectedServices creates the stored record from
        // it or patches that record with selected fields from it.
        jetPassService = jetbrains.jetpass.pojo.api.ServiceImpl()
        // Replaced during init by the stored root service's id and again by the id returned from
        // initConnectedServices.
        jetPassService.id = JetPassMainApp.HUB_DEFAULT_SERVICE_ID
        jetPassService.name = JetPassMainApp.HUB_DEFAULT_SERVICE_NAME
        jetPassService.applicationName = "Hub"
        jetPassService.vendor = "JetBrains"
        // The leading newline and every line break are removed by the replace, so the data URI
        // becomes one continuous string.
        jetPassService.iconUrl = """
data:image/svg+xml;base64,PD94bWwgdmVyc2lvbj0iMS4wIiBlbmNvZGluZz0idXRmLTgiPz4KPCEtLSBHZW5lcmF0b3I6IEFkb2JlIElsbHVzdHJhdG9yIDE5Lj
EuMCwgU1ZHIEV4cG9ydCBQbHVnLUluIC4gU1ZHIFZlcnNpb246IDYuMDAgQnVpbGQgMCkgIC0tPgo8c3ZnIHZlcnNpb249IjEuMSIgaWQ9IkxheWVyXzEiIHhtbG5zPS
JodHRwOi8vd3d3LnczLm9yZy8yMDAwL3N2ZyIgeG1sbnM6eGxpbms9Imh0dHA6Ly93d3cudzMub3JnLzE5OTkveGxpbmsiIHg9IjBweCIgeT0iMHB4IgoJIHdpZHRoPS
I3MHB4IiBoZWlnaHQ9IjcwcHgiIHZpZXdCb3g9IjAgMCA3MCA3MCIgc3R5bGU9ImVuYWJsZS1iYWNrZ3JvdW5kOm5ldyAwIDAgNzAgNzA7IiB4bWw6c3BhY2U9InByZX
NlcnZlIj4KPGc+Cgk8Zz4KCQk8Zz4KCQkJPGxpbmUgc3R5bGU9ImZpbGw6bm9uZTsiIHgxPSIxMy40IiB5MT0iNTYuMyIgeDI9IjM2LjgiIHkyPSIxMi4zIi8+CgkJCT
xsaW5lIHN0eWxlPSJmaWxsOm5vbmU7IiB4MT0iNTYuNyIgeTE9IjEzLjEiIHgyPSIxNS4yIiB5Mj0iNTUiLz4KCQkJPGxpbmUgc3R5bGU9ImZpbGw6bm9uZTsiIHgxPS
I1MS4zIiB5MT0iNjMuMSIgeDI9IjkuNiIgeTI9IjEzLjEiLz4KCQkJPGxpbmUgc3R5bGU9ImZpbGw6bm9uZTsiIHgxPSI5LjYiIHkxPSIxMyIgeDI9IjU2LjciIHkyPS
IxMy4xIi8+CgkJCTxsaW5lIHN0eWxlPSJmaWxsOm5vbmU7IiB4MT0iNTEuMyIgeTE9IjYzLjEiIHgyPSI2MS41IiB5Mj0iNTAuMiIvPgoJCQk8cG9seWdvbiBzdHlsZT
0iZmlsbDojRkVFRDQ3OyIgcG9pbnRzPSIyMC44LDQwLjEgNDYuNSw2OCA1OC4yLDU2LjMgMzYuMywyOS43IAkJCSIvPgoJCQk8cGF0aCBzdHlsZT0iZmlsbDojRkVFRD
Q3OyIgZD0iTTQ4LjQsNjkuM2MtNi4xLTMtNS4xLTExLjQsMS44LTEyLjljMS4xLTAuMywyLjQtMC4yLDMuNSwwLjNjNi40LDIuNyw1LjgsMTEuMS0wLjcsMTMKCQkJCU
M1MS40LDcwLjIsNDkuOCw3MCw0OC40LDY5LjN6Ii8+CgkJCTxwb2x5Z29uIHN0eWxlPSJmaWxsOiNGRUVENDc7IiBwb2ludHM9IjUzLjYsNDcuMiA2Ny4zLDU2LjkgNT
YuMiw2Ny44IDQ2LjEsNTguNiAJCQkiLz4KCQkJPGxpbmVhckdyYWRpZW50IGlkPSJTVkdJRF8xXyIgZ3JhZGllbnRVbml0cz0idXNlclNwYWNlT25Vc2UiIHgxPSItMy
4yNTk0IiB5MT0iNTIuMTcwNiIgeDI9IjY4LjgxNjIiIHkyPSI1Mi4xNzA2Ij4KCQkJCTxzdG9wICBvZmZzZXQ9IjAiIHN0eWxlPSJzdG9wLWNvbG9yOiMyN0I3RUEiLz
4KCQkJCTxzdG9wICBvZmZzZXQ9IjAuMzA2NSIgc3R5bGU9InN0b3AtY29sb3I6IzdCNjFBQSIvPgoJCQkJPHN0b3AgIG9mZnNldD0iMC45ODkyIiBzdHlsZT0ic3RvcC
1jb2xvcjojRkVFRDQ3Ii8+CgkJCTwvbGluZWFyR3JhZGllbnQ+CgkJCTxwYXRoIHN0eWxlPSJmaWxsOnVybCgjU1ZHSURfMV8pOyIgZD0iTTYzLjIsNDAuNWMtMy40LT
EtNS4zLTAuNy05LjgtMC44Yy0xLjYsMC0zLjMsMC00LjksMGMtMC4xLDAtMC4yLDAtMC4yLDAKCQkJCWMtMC40LDAtMC44LDAtMS4yLDBjMCwwLDAsMCwwLDBjLTAuNC
wwLTAuOCwwLTEuMiwwYy0wLjEsMC0wLjIsMC0wLjIsMGMtMC43LDAtMS40LDAtMi4xLDAuMWMtMC4xLDAtMC4yLDAtMC4yLDAKCQkJCWMtMC4zLDAtMC42LDAtMC45LD
BjMCwwLDAsMCwwLDBjLTAuMywwLTAuNSwwLTAuOCwwYy0wLjEsMC0wLjEsMC0wLjIsMGMtMC4yLDAtMjYuMS01LjUtMjYuMS01LjVMNSw0NC4yCgkJCQljLTAuMiwwLj
ItMC4zLDAuMy0wLjQsMC40bC0wLjEsMC4xYy02LjksNi44LTUuOCwxOC43LDQuNCwyMy44YzIuNiwxLjMsNS41LDEuNyw4LjIsMS4zbDAsMC4xbDQxLjctOS40YzEuMS
wwLjEsMi4yLTAuMSwzLjMtMC40CgkJCQljNi4zLTEuOSw4LjktNy44LDcuNC0xMi44QzY4LjcsNDQuNSw2Ni41LDQxLjUsNjMuMiw0MC41eiIvPgoJCTwvZz4KCQk8bG
luZWFyR3JhZGllbnQgaWQ9IlNWR0lEXzJfIiBncmFkaWVudFVuaXRzPSJ1c2VyU3BhY2VPblVzZSIgeDE9IjM5LjUyOTYiIHkxPSIwLjg3MDQiIHgyPSIzOC43MDAxIi
B5Mj0iMzkuMzA0NyI+CgkJCTxzdG9wICBvZmZzZXQ9IjAuMzI3NiIgc3R5bGU9InN0b3AtY29sb3I6IzI3QjdFQSIvPgoJCQk8c3RvcCAgb2Zmc2V0PSIwLjk3MzEiIH
N0eWxlPSJzdG9wLWNvbG9yOiM3QjYxQUEiLz4KCQk8L2xpbmVhckdyYWRpZW50PgoJCTxwYXRoIHN0eWxlPSJmaWxsOnVybCgjU1ZHSURfMl8pOyIgZD0iTTYxLjMsMC
45QzU5LjMsMCw1Ny4xLTAuMiw1NSwwLjJMMTAuNSwzLjlMOC40LDIyLjRsMzMuOSwxOWw1LjgsMC4zbDE4LjItMTkuNwoJCQlDNzIuNCwxNS45LDcxLjEsNSw2MS4zLD
AuOXoiLz4KCQk8bGluZWFyR3JhZGllbnQgaWQ9IlNWR0lEXzNfIiBncmFkaWVudFVuaXRzPSJ1c2VyU3BhY2VPblVzZSIgeDE9IjMxLjAyOCIgeTE9IjkuNDkwNSIgeD
I9IjIxLjM5NTgiIHkyPSIzMC4wODM1Ij4KCQkJPHN0b3AgIG9mZnNldD0iMC4zMjc2IiBzdHlsZT0ic3RvcC1jb2xvcjojMjdCN0VBIi8+CgkJCTxzdG9wICBvZmZzZX
Q9IjAuNzkwMyIgc3R5bGU9InN0b3AtY29sb3I6IzdCNjFBQSIvPgoJCTwvbGluZWFyR3JhZGllbnQ+CgkJPHBhdGggc3R5bGU9ImZpbGw6dXJsKCNTVkdJRF8zXyk7Ii
BkPSJNNDUuNyw0MS42TDE5LjYsOC40bDAsMGMtMS4xLTEuNi0yLjgtMi45LTUtMy44Yy0xLjctMC43LTMuNy0wLjktNS41LTAuNQoJCQlDLTAuNSw2LjItMi43LDE2Lj
csMy41LDIyLjNsMTguMSwxOC42TDQ1LjcsNDEuNnoiLz4KCTwvZz4KCTxnPgoJCTxyZWN0IHg9IjEzLjQiIHk9IjEzLjQiIHN0eWxlPSJmaWxsOiMyMzFGMjA7IiB3aW
R0aD0iNDMuMiIgaGVpZ2h0PSI0My4yIi8+CgkJPGc+CgkJCTxwYXRoIHN0eWxlPSJmaWxsOiNGRkZGRkY7IiBkPSJNMTcuNCwxOS4xaDR2Ny4yaDcuNHYtNy4yaDR2MT
guMWgtNHYtNy4zaC03LjR2Ny4zaC00VjE5LjF6Ii8+CgkJCTxwYXRoIHN0eWxlPSJmaWxsOiNGRkZGRkY7IiBkPSJNMzUuNywxOS4xaDguNGMyLjEsMCwzLjcsMC42LD
QuNywxLjZjMC44LDAuOCwxLjIsMS44LDEuMiwzLjF2MC4xYzAsMi0xLjEsMy4yLTIuNCwzLjkKCQkJCWMyLjEsMC44LDMuNCwyLDMuNCw0LjV2MC4xYzAsMy4zLTIuNy
w1LTYuOCw1aC04LjZWMTkuMXogTTQ2LjIsMjQuNGMwLTEuMi0wLjktMS45LTIuNi0xLjloLTMuOXYzLjhoMy43CgkJCQlDNDUuMSwyNi40LDQ2LjIsMjUuOCw0Ni4yLD
I0LjRMNDYuMiwyNC40eiBNNDQuMiwyOS43aC00LjZ2NGg0LjdjMS44LDAsMi44LTAuNiwyLjgtMnYtMC4xQzQ3LjIsMzAuNSw0Ni4zLDI5LjcsNDQuMiwyOS43eiIvPg
oJCTwvZz4KCQk8cmVjdCB4PSIxNy41IiB5PSI0OC41IiBzdHlsZT0iZmlsbDojRkZGRkZGOyIgd2lkdGg9IjE2LjIiIGhlaWdodD0iMi43Ii8+Cgk8L2c+CjwvZz4KPC
9zdmc+Cg==""".replace("\\s".toRegex(), "")
        // When the stored record already exists, this pattern is only applied if the stored one is
        // null or empty; the same rule holds for groupUriPattern.
        jetPassService.userUriPattern = "./users/:id"
        jetPassService.groupUriPattern = "./groups/:id"
        jetPassService.trusted = true
        // Copied into the stored record on every init by initConnectedServices.
        jetPassService.defaultRoles = listOf(
                HubRoles.systemAdminRole,
                HubRoles.projectAdminRole,
                HubRoles.developerRole,
                HubRoles.observerRole
        )
        // Copied into the stored record on every init; the ultimate role is not limited to this
        // list, because initRoles gives it every stored permission.
        jetPassService.permissions = listOf(
                HubPermissions.createProjectPermission,
                HubPermissions.readProjectPermission,
                HubPermissions.updateProjectPermission,
                HubPermissions.deleteProjectPermission,

                HubPermissions.createRolePermission,
                HubPermissions.readRolePermission,
                HubPermissions.updateRolePermission,
                HubPermissions.deleteRolePermission,

                HubPermissions.createProjectRolePermission,
                HubPermissions.deleteProjectRolePermission,

                HubPermissions.createUserPermission,
                HubPermissions.readUserPermission,
                HubPermissions.readUserSelfPermission,
                HubPermissions.updateUserPermission,
                HubPermissions.deleteUserPermission,
                HubPermissions.updateUserSelfPermission,

                HubPermissions.createGroupPermission,
                HubPermissions.readGroupPermission,
                HubPermissions.updateGroupPermission,
                HubPermissions.deleteGroupPermission,

                HubPermissions.createServicePermission,
                HubPermissions.readServicePermission,
                HubPermissions.updateServicePermission,
                HubPermissions.deleteServicePermission,

                HubPermissions.createAuthProviderPermission,
                HubPermissions.readAuthProviderPermission,
                HubPermissions.updateAuthProviderPermission,
                HubPermissions.deleteAuthProviderPermission,

                HubPermissions.lowLevelJetPassAdminPermission,
                HubPermissions.readLowLevelJetPassAdminPermission
        )

        // autoJoin is set on the template; the group is persisted only by initBuiltinUserGroups.
        val allUsersGroup = jetbrains.jetpass.pojo.api.authority.UserGroupImpl()
        allUsersGroup.name = DefaultUserGroup.REGISTERED_USERS
        allUsersGroup.autoJoin = true
        // This project role names only a role and no project; initBuiltinUserGroups resolves the
        // role by key and attaches it in the global project.
        val allUsersGroupRole = jetbrains.jetpass.pojo.api.security.ProjectRoleImpl()
        allUsersGroupRole.role = HubRoles.observerRole
        allUsersGroup.projectRoles = listOf(allUsersGroupRole)
        // Immutable single-element list, so the group set cannot grow after construction.
        groups = listOf(allUsersGroup)

        // admin.init() runs last in init, after roles are handled.
        admin = jetbrains.jetpass.service.bean.Admin("admin", "admin", "admin")
        admin.roles = listOf(ultimateRole)

        // The hosted flag is already set here because property initializers run before this block
        // in declaration order.
        logger.info("Server is set to be: ${if (isHostedInstance) "hosted" else "not hosted"}")
    }

    /**
     * Each access opens a transaction and wraps the root service entity, so the result reflects
     * the store at that moment.
     */
    override val defaultService: jetbrains.jetpass.api.Service
        get() = legacyTransactional { daoContainer.jetPassServiceDAO.wrapEntity(jetbrains.jetpass.userManagement.persistence.dnq.XdRoots.rootService) }

    /**
     * Reads the template's id, which changes during init; values read before and after init can
     * differ.
     */
    override val defaultServiceID: String
        get() = jetPassService.id

    /**
     * Kept only on the template; it reaches the store when initConnectedServices copies version,
     * so set it before init.
     */
    override var hubVersion: String
        get() = jetPassService.version
        set(value) {
            jetPassService.version = value
        }

    /**
     * Stored as a calendar on the template; the setter parses the string and the getter prints it
     * back through ReleaseDateParser.
     */
    override var hubReleaseDate: String
        get() = ReleaseDateParser.printCalendar(jetPassService.releaseDate)
        set(value) {
            jetPassService.releaseDate = ReleaseDateParser.parseCalendar(value)
        }

    /**
     * Each access reads the uuid of the public settings instance inside its own transaction.
     */
    override val instanceUUID: String
        get() = legacyTransactional { jetbrains.jetpass.userManagement.persistence.dnq.XdPublicSettings.instance.uuid }

    /**
     * Event listening starts first, so events raised later in init are seen once EventListener is
     * resumed.
     */
    override fun init(jetPassHomeUrl: String) {
        eventListener?.startListen()
        val jetPassService = defaultService
        // The stored record of this service is the root service: initConnectedServices patches it.
        this.jetPassService.id = jetPassService.id
        // Resumed in the outer finally, so the cache updater is restarted even when migrations or
        // an init step throws.
        permissionCacheUpdater?.suspend()

        try {
            try {
                // The inner finally resumes EventListener right after migrations, whether or not
                // they succeeded, before the init steps run.
                EventListener.suspend()
                // The local jetPassService is the stored root service and shadows the field; it is
                // the principal the migrations run as.
                hubPrincipalManager.runAs(jetPassService as jetbrains.jetpass.api.authority.AuthorityHolder) { applyMigrations() }
            } finally {
                EventListener.resume()
            }

            // initBaseService must run before initConnectedServices, because that step copies
            // homeUrl and redirectUris from the template into the stored record.
            hubPrincipalManager.runAs(jetPassService as jetbrains.jetpass.api.authority.AuthorityHolder) {
                initBaseService(jetPassService, jetPassHomeUrl, frontEndUri)
                initSettings()
                initConnectedServices()
                initBuiltinUserGroups()
                initRoles()
                admin.init()
            }
        } finally {
            permissionCacheUpdater?.resume()
        }
    }

    /**
     * Builds the redirect URI set from the URIs already stored plus the home URL, frontEndURI and
     * plugged URIs. The set drops duplicates: with home "/hub", "/hub/" is added, and if it is
     * already stored the result keeps one entry.
     */
    private fun initBaseService(existingService: jetbrains.jetpass.api.Service, jetPassHomeUrl: String, frontEndURI: String?) {
        jetPassService.homeUrl = jetPassHomeUrl
        // Starting from the stored URIs keeps previously registered ones; this method only adds
        // and never removes.
        val frontEndUris = existingService.redirectUris.toMutableSet()
        if (jetPassHomeUrl.endsWith("/")) {
            frontEndUris.add(jetPassHomeUrl)
        } else {
            frontEndUris.add(jetPassHomeUrl + "/")
        }
        if (!frontEndURI.isNullOrEmpty()) {
            frontEndUris.add(frontEndURI)
        }
        pluggedRedirectURIs?.forEach { frontEndUris.add(it.uri) }
        // toMutableSet keeps insertion order, so the stored URIs come first, followed by the added
        // ones.
        jetPassService.redirectUris = frontEndUris.toList()
    }

    private fun applyMigrations() {
        jetPassMigrationContainer.applyAll()
    }

    /**
     * Finds the stored record matching the template, creates it when none exists, or patches
     * selected fields. Then it copies the resulting id back into the template. A
     * DataAccessException is logged and startup continues with the template id unchanged.
     */
    override fun initConnectedServices() {
        val serviceDAO = daoContainer.jetPassServiceDAO
        var registeredService: jetbrains.jetpass.api.Service? = legacyTransactional {
            // Resolution uses the template, whose id init has already set to the root service's
            // id.
            resolveOrNull(jetPassService, serviceDAO)?.let { wrap(it, serviceDAO) }
        }

        try {
            if (registeredService == null) {
                logger.info("Creating new service with name: ${jetPassService.name}")

                registeredService = serviceDAO.create(jetPassService)
            } else {
                logger.info("Updating existent service with name: ${jetPassService.name}")

                // The patch is a fresh ServiceImpl, so only the fields copied below are given
                // values; id, name and, by default, the uri patterns are left unset.
                val id: String = registeredService.id
                val serviceImpl = jetbrains.jetpass.pojo.api.ServiceImpl()
                serviceImpl.applicationName = jetPassService.applicationName
                serviceImpl.vendor = jetPassService.vendor
                serviceImpl.version = jetPassService.version
                serviceImpl.releaseDate = jetPassService.releaseDate
                serviceImpl.iconUrl = jetPassService.iconUrl
                serviceImpl.permissions = jetPassService.permissions
                serviceImpl.defaultRoles = jetPassService.defaultRoles
                serviceImpl.trusted = jetPassService.trusted
                serviceImpl.homeUrl = jetPassService.homeUrl
                serviceImpl.redirectUris = jetPassService.redirectUris
                serviceImpl.headerVisibleGroups = jetPassService.headerVisibleGroups

                // Patterns that are already stored and non-empty are kept; the template value is
                // used only to fill an empty one.
                if (registeredService.userUriPattern.isNullOrEmpty()) {
                    serviceImpl.userUriPattern = jetPassService.userUriPattern
                }
                if (registeredService.groupUriPattern.isNullOrEmpty()) {
                    serviceImpl.groupUriPattern = jetPassService.groupUriPattern
                }

                serviceDAO.update(id, serviceImpl)
            }

            // After create or update this is non-null, so the template takes the stored id.
            jetPassService.id = registeredService!!.id
        } catch (e: jetbrains.jetpass.dao.api.DataAccessException) {
            logger.error(e) { "Unable to update service: ${jetPassService.name} - skipped" }
        }
    }

    /**
     * Runs only when the store has no user group at all, so a deleted built-in group is not
     * recreated while any other group exists.
     */
    private fun initBuiltinUserGroups() {
        legacyTransactional {
            if (jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup.all().isEmpty) {
                logger.info { "Default groups initialization..." }
                val globalProject : jetbrains.jetpass.api.security.Project = daoContainer.jetPassProjectDAO.global

                for (group in groups) {
                    try {
                        // The template roles have no project, so they are taken off before create
                        // and each one is resolved and attached afterwards with addRole.
                        val projectRoles = group.projectRoles
                        group.projectRoles = null
                        val createdGroup : jetbrains.jetpass.api.authority.UserGroup = daoContainer.jetPassUserGroupDAO.create(group) as jetbrains.jetpass.api.authority.UserGroup
                        logger.info { "[${createdGroup.name}] was created" }
                        for (projectRole in projectRoles) {
                            // Matched by role key through a linear scan over all stored roles; a
                            // role with no match is only logged, and the group stays without it.
                            val resolvedRole : jetbrains.jetpass.api.security.Role? = daoContainer.jetPassRoleDAO.allItems.firstOrNull { it.key == projectRole.role.key }
                            if (resolvedRole != null) {
                                daoContainer.jetPassUserGroupDAO.addRole(createdGroup.id, jetbrains.jetpass.pojo.api.security.ProjectRoleImpl(globalProject, resolvedRole))
                                logger.info { "Role [${resolvedRole.name}] was added to [${createdGroup.name}] group in the Global project" }
                            } else {
                                // Falls back from role name to key to toString so the log always
                                // names something.
                                val name = projectRole.role.name ?: projectRole.role.key ?: projectRole.toString()
                                logger.error { "Role [$name] was not added to [${createdGroup.name}] group in the Global project, because such role was not found" }
                            }
                        }
                    } catch (e: jetbrains.jetpass.dao.api.DataAccessException) {
                        logger.error(e) { "Can't create default user group ${group.name}" }
                    }
                }
            }
        }
    }

    /**
     * Does anything only when resetRolePermissions is set. It resets each default role, then makes
     * sure the ultimate role exists and gives it every stored permission.
     */
    fun initRoles() {
        if (resetRolePermissions) {
            logger.info { "Reset of permissions for default roles was requested..." }
            legacyTransactional {
                // Each role is flushed on its own, so a LicenseLimitException affects just that
                // role; revert discards its unflushed reset and the loop moves on to the next
                // role.
                for (role in jetbrains.jetpass.userManagement.persistence.dnq.XdDefaultRole.all()) {
                    val roleName = role.name
                    jetbrains.jetpass.userManagement.persistence.reset(role)
                    try {
                        it.flush()
                        logger.info { "Role [$roleName] was reset" }
                    } catch (e: jetbrains.ring.license.checker.LicenseLimitException) {
                        logger.warn { "Cannot reset permissions for default role $roleName: ${e.message}" }
                        it.revert()
                    }
                }
            }

            // Runs in a separate transaction from the reset loop, so a failure here does not undo
            // the role resets already flushed.
            legacyTransactional {
				// Look the ultimate role up by key first, then by name; create it if neither matches
				var role = jetbrains.jetpass.userManagement.persistence.dnq.XdRole.query(jetbrains.jetpass.userManagement.persistence.dnq.XdRole::key eq ultimateRole.key).firstOrNull()
				if (role == null) {
					role = jetbrains.jetpass.userManagement.persistence.dnq.XdRole.query(jetbrains.jetpass.userManagement.persistence.dnq.XdRole::name eq ultimateRole.name).firstOrNull()
                }
				if (role == null) {
					role = jetbrains.jetpass.userManagement.persistence.dnq.XdRole.new(ultimateRole.key, ultimateRole.name)
                    logger.info { "Ultimate role [${ultimateRole.name}] was created" }
					// The description is set only on a newly created role; a role found by key or
					// name keeps its own description.
					role.description = ultimateRole.description
                }
                // Adds every stored permission, including permissions not in the template list;
                // addAll is run on every reset.
                role.permissions.addAll(jetbrains.jetpass.userManagement.persistence.dnq.XdPermission.all())
            }
        }
    }

    /**
     * Applies configured settings over the stored ones in a fixed order: public settings, license
     * patch, free license fallback, guest unban, SMTP, Jabber, then the backup and import options.
     */
    fun initSettings() {
        val settingsDAO = daoContainer.settingsDAO

        val publicSettings = settingsDAO.publicSettings
        settingsDAO.update(publicSettings.id, this.publicSettings)

        // Read once before the license patch is applied; the free license check below uses this
        // same object.
        val currentDBLicenseSettings = settingsDAO.licenseSettings
        val patchLicenseSettings = this.licenseSettings

        // A LicenseViolationException from the patch is only logged, so startup continues with the
        // license that was stored before.
        if (!patchLicenseSettings.licenseName.isNullOrEmpty() || !patchLicenseSettings.licenseKey.isNullOrEmpty()) {
            logger.info { "Applying path license settings..." }
            try {
                settingsDAO.update(currentDBLicenseSettings.id, patchLicenseSettings)
            } catch (e : jetbrains.jetpass.dao.api.LicenseViolationException) {
                logger.error(e) { e.message }
            }
        }

        // The free license is picked by the hosted flag: freeHostedLicenseSettings for hosted
        // instances, freeLicenseSettings otherwise.
        if (currentDBLicenseSettings.licenseKey.isNullOrEmpty() || currentDBLicenseSettings.licenseName.isNullOrEmpty()) {
            logger.info { "No license was found, applying a free license" }
            try {
                settingsDAO.update(currentDBLicenseSettings.id, if (isHostedInstance) freeHostedLicenseSettings else freeLicenseSettings)
            } catch (e : jetbrains.jetpass.dao.api.LicenseViolationException) {
                logger.error(e) { "Can't set freeLicense. ${e.message}" }
            }
        }
        legacyTransactional {
            // A missing licenseInfo counts as not forbidding a ban.
            val isGuestBanForbidden = daoContainer.settingsDAO.licenseSettings.licenseInfo?.isGuestBanForbidden ?: false
            // The == true comparison treats a null guest or null banned flag as not banned, so
            // nothing changes in those cases.
            if (isGuestBanForbidden && jetbrains.jetpass.userManagement.persistence.dnq.XdRoots.guest?.banned == true) {
                logger.info { "Guest user ban is forbidden. Unban the guest user." }
                jetbrains.jetpass.userManagement.persistence.dnq.XdRoots.guest?.banned = false
            }
        }

        settingsDAO.update(settingsDAO.smtpSettings.id, smtpSettings)

        settingsDAO.update(settingsDAO.jabberSettings.id, jabberSettings)

        if (!backupFolder.isNullOrEmpty()) {
            legacyTransactional { jetbrains.jetpass.userManagement.persistence.dnq.XdRoots.backupSettings._backupFolder = backupFolder }
        }

        if (backupCronExpression != null) {
            try {
                // Only cronExpression is set on this object; countToKeep is applied through its
                // own update below.
                val backupSettings = jetbrains.jetpass.pojo.api.settings.BackupSettingsImpl()
                backupSettings.cronExpression = backupCronExpression
                settingsDAO.update(settingsDAO.backupSettings.id, backupSettings)
            } catch (e : jetbrains.jetpass.dao.api.DataAccessException) {
                logger.warn(e) { "Cannot set backup cron expression [$backupCronExpression]" }
            }
        }

        if (backupCountToKeep != null) {
            val backupSettings = jetbrains.jetpass.pojo.api.settings.BackupSettingsImpl()
            backupSettings.countToKeep = backupCountToKeep
            settingsDAO.update(settingsDAO.backupSettings.id, backupSettings)
        }

        // Written straight to the root entity inside a transaction rather than through
        // settingsDAO, like backupFolder.
        if (!importFolder.isNullOrEmpty()) {
            legacyTransactional { jetbrains.jetpass.userManagement.persistence.dnq.XdRoots.importSettings._importFolder = importFolder }
        }
    }

    /**
     * The companion extends KLogging, which gives the class the logger used throughout.
     */
    companion object : KLogging()
}

package jetbrains.jetpass.service.api

import jetbrains.jetpass.api.Service

/**
 * The user service itself: its own service record, its version, the instance-wide options read
 * from the configuration, and the start-up ([init]) that prepares the store.
 */
interface JetPassMainApp {
    companion object {
        /** The system property that, set to "true", marks a hosted instance. */
        const val IS_JETPASS_HOSTED = "jetbrains.jetpass.hosted"
        /** The id the user service's own service record starts with, until the stored one is adopted. */
        const val HUB_DEFAULT_SERVICE_ID = "hub-default-service"
        /** The name of the user service's own service record (the root service). */
        const val HUB_DEFAULT_SERVICE_NAME = "Hub"
    }

    /** The options of authentication. */
    interface AuthData {
        /** The logins allowed to sign in through the JetBrains Account module. */
        val allowedJBALogins: MutableSet<String>
        var isExternalAuthDisabled: Boolean
        var isBasicAuthDisabled: Boolean
        /** The scope asked of GitHub when none is configured on the module. */
        var defaultGithubScope: String
        val adminLogin: String
        /** The key of the role that is given every permission. */
        val ultimateRoleKey: String
        var useOldLdapUserIdScheme: Boolean
    }

    val freeHostedLicenseName: String?
    var hubInstallationType: String?
    var masterServiceID: String?
    /** The services whose users' emails count as verified. */
    var aprioryVerifiedServiceIds: Set<String>
    var isImportAuditDisabled: Boolean
    val isHostedInstance: Boolean
    var hostedLicenseName: String?
    var hostedInstanceDomain: String?
    var isUpdateCheckDisabled: Boolean
    var confDirectoryPath: String?
    /** The page size used when a request gives none. */
    var defaultTop: Int
    val auth: AuthData

    /** The stored service record of the user service. */
    val defaultService: Service
    val defaultServiceID: String
    var hubVersion: String
    /** The release date, as `yyyy-MM-dd`. */
    var hubReleaseDate: String
    /** The id of this installation. */
    val instanceUUID: String

    /** Prepares the store at start-up: migrations, settings, services, groups, roles, admin. */
    fun init(jetPassHomeUrl: String)

    /** Creates or updates the stored records of the services this one ships with. */
    fun initConnectedServices()
}

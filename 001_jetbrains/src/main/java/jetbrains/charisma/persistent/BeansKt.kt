/*
 * Exposes application services and settings entities as top-level read-only properties. Each
 * getter fetches a named bean from ServiceLocator and casts it to the declared type. Nothing is
 * cached here: every property read does a fresh lookup, so callers see whatever the locator holds
 * at that moment. Several properties are layered, wrapping a raw entity bean into a typed view.
 * For example, applicationMetaData feeds xdApplicationMetaData and appearanceSettings, and
 * databaseBackupConfig feeds limitations. The current-user properties come in a throwing form and
 * a nullable form over the same provider bean.
 */
package jetbrains.charisma.persistent

import java.util.concurrent.Executor

import javax.ws.rs.ClientErrorException
import javax.ws.rs.core.Response

import jetbrains.charisma.authentication.IAuthenticationManager
import jetbrains.charisma.event.EventMarker
import jetbrains.charisma.links.persistent.IssueLinkPrototypeService
import jetbrains.charisma.links.persistent.LinkAssociationsCache
import jetbrains.charisma.main.LicenseLimitationProvider
import jetbrains.charisma.persistence.customfields.IssueCustomFieldPostProcessors
import jetbrains.charisma.persistence.user.CurrentUserProvider
import jetbrains.charisma.persistence.user.UserRegistrationHandlers
import jetbrains.charisma.persistent.globalSettings.AppearanceSettings
import jetbrains.charisma.persistent.globalSettings.Limitations
import jetbrains.charisma.plugins.IssueActionsProviders
import jetbrains.charisma.smartui.parser.search.Parser
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.textindex.TextIndexManager
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.application.DatabaseSettingsFactory
import jetbrains.youtrack.api.events.IssueSubscriptionContainer
import jetbrains.youtrack.api.ring.HubUuidResolver
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.core.security.Permissions
import jetbrains.youtrack.core.security.Security
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup

import kotlinx.dnq.toXd

import org.quartz.Scheduler

/**
 * The string is the key the lookup uses. A bean under that name but of another type makes the as
 * cast throw ClassCastException when the property is read, not earlier.
 */
val textIndexManager: TextIndexManager
    get()  {
        return ServiceLocator.getBean("textIndexManager") as TextIndexManager
    }



val notificationsConfig: TransientEntity
    get()  {
        return ServiceLocator.getBean("notificationsConfig") as TransientEntity
    }


/**
 * Converts the notificationsConfig entity through toXd on each read, so it always views the same
 * bean that notificationsConfig returns.
 */
val xdNotificationsConfig: XdNotificationsConfig
    get()  {
        return notificationsConfig.toXd()
    }


val applicationMetaDataAux: ApplicationMetaDataAux
    get()  {
        return ServiceLocator.getBean("applicationMetaDataAux") as ApplicationMetaDataAux
    }

val applicationMetaData: TransientEntity
    get()  {
        return ServiceLocator.getBean("applicationMetaData") as TransientEntity
    }


/**
 * Wraps the applicationMetaData entity, and appearanceSettings below wraps that same entity, so
 * both are views built on one bean.
 */
val xdApplicationMetaData: XdApplicationMetaData
    get()  {
        return XdApplicationMetaData.wrap(applicationMetaData)
    }

val appearanceSettings: AppearanceSettings
    get()  {
        return XodusDatabase.wrap(AppearanceSettings::class.java, applicationMetaData)
    }


val restSettings: RestSettings
    get()  {
        return ServiceLocator.getBean("restSettings") as RestSettings
    }


val databaseBackupConfig : TransientEntity
    get()  {
        return ServiceLocator.getBean("databaseBackupConfig") as TransientEntity
    }

val databaseSettingsFactory : DatabaseSettingsFactory
    get()  {
        return ServiceLocator.getBean("databaseSettingsFactory") as DatabaseSettingsFactory
    }

/**
 * Built on the databaseBackupConfig entity rather than applicationMetaData, so limitation values
 * come from that bean.
 */
val limitations : Limitations
    get ()  {
        return XodusDatabase.wrap(Limitations::class.java, databaseBackupConfig)
    }

val licenseLimitationProvider : LicenseLimitationProvider
    get()  {
        return ServiceLocator.getBean("licenseLimitationProvider") as LicenseLimitationProvider
    }

val diskSpaceManagement : DiskSpaceManagement
    get()  {
        return ServiceLocator.getBean("diskSpaceManagement") as DiskSpaceManagement
    }

val projectUsagesProvider : ProjectUsagesProvider
    get()  {
        return ServiceLocator.getBean("projectUsagesProvider") as ProjectUsagesProvider
    }

val security : Security
    get()  {
        return ServiceLocator.getBean("security") as Security
    }

val permissions : Permissions
    get()  {
        return ServiceLocator.getBean("permissions") as Permissions
    }

val projectTemplates : ProjectTemplates
    get()  {
        return ServiceLocator.getBean("projectTemplates") as ProjectTemplates
    }

val defaultProjectTemplate : ProjectTemplate
    get()  {
        return ServiceLocator.getBean("defaultProjectTemplate") as ProjectTemplate
    }

val linkAssociationsCache: LinkAssociationsCache
    get()  {
        return ServiceLocator.getBean("linkAssociationsCache") as LinkAssociationsCache
    }

val issueLinkTypeAux : IssueLinkTypeAux
    get()  {
        return ServiceLocator.getBean("issueLinkTypeAux") as IssueLinkTypeAux
    }

val issueLinkPrototypeService: IssueLinkPrototypeService
    get()  {
        return (ServiceLocator.getBean("issueLinkPrototypeService") as IssueLinkPrototypeService)
    }


/**
 * Property and type share the name IssueCopyHandlers, while the bean key it looks up starts with a
 * lowercase letter.
 */
val IssueCopyHandlers : IssueCopyHandlers
    get()  {
        return ServiceLocator.getBean("issueCopyHandlers") as IssueCopyHandlers
    }

val hubUuidResolver : HubUuidResolver
    get()  {
        return ServiceLocator.getBean("hubUuidResolver") as HubUuidResolver
    }


val silentApplyEventMarker : EventMarker
    get()  {
        return ServiceLocator.getBean("silentApplyEventMarker") as EventMarker
    }

val systemApplyEventMarker : EventMarker
    get()  {
        return ServiceLocator.getBean("systemApplyEventMarker") as EventMarker
    }


val issueCustomFieldPostProcessors : IssueCustomFieldPostProcessors
    get()  {
        return ServiceLocator.getBean("issueCustomFieldPostProcessors") as IssueCustomFieldPostProcessors
    }

val notificationSettingsRestorers : NotificationSettingsRestorers
    get()  {
        return ServiceLocator.getBean("notificationSettingsRestorers") as NotificationSettingsRestorers
    }

/**
 * Returned as a plain Entity; xdAllUsersGroup wraps the same bean as an XdUserGroup.
 */
val allUsersGroup : Entity
    get()  {
        return ServiceLocator.getBean("allUsersGroup") as Entity
    }

val xdAllUsersGroup : XdUserGroup
    get()  {
        return XdUserGroup.wrap(allUsersGroup)
    }

val authenticationManager : IAuthenticationManager
    get()  {
        return ServiceLocator.getBean("authenticationManager") as IAuthenticationManager
    }

val parser : Parser
    get()  {
        return ServiceLocator.getBean("parser") as Parser
    }

/**
 * The bean key actionProviders differs from the property name. The lookup goes by the string only,
 * so renaming the property leaves the key unchanged.
 */
val issueActionsProviders : IssueActionsProviders
    get()  {
        return ServiceLocator.getBean("actionProviders") as IssueActionsProviders
    }


/**
 * Looked up under competitorIssueLinks, a key that differs from the property name.
 */
val competitorLinksProviders : CompetitorIssueLinksProviders
    get()  {
        return ServiceLocator.getBean("competitorIssueLinks") as CompetitorIssueLinksProviders
    }

val issueListenerContainer: IssueSubscriptionContainer
    get()  {
        return ServiceLocator.getBean("issueListenerContainer") as IssueSubscriptionContainer
    }

val userRegistrationHandlers : UserRegistrationHandlers
    get()  {
        return ServiceLocator.getBean("userRegistrationHandlers") as UserRegistrationHandlers
    }

/**
 * Requires a current user. When the currentUser provider yields null, the read fails with a 401
 * Unauthorized ClientErrorException instead of returning null.
 */
val loggedInUser : TransientEntity
    get()  {
        val entity = (ServiceLocator.getBean("currentUser") as CurrentUserProvider).get()
        // A non-null result is cast to TransientEntity, so an Entity of another class would throw
        // ClassCastException here.
        if (entity != null) return entity as TransientEntity
        throw ClientErrorException(Response.Status.UNAUTHORIZED)
    }


val deletedUser : TransientEntity
    get()  {
        return ServiceLocator.getBean("deletedUser") as TransientEntity
    }

/**
 * Converts deletedUser through toXd on each read.
 */
val xdDeletedUser : XdUser
    get()  {
        return deletedUser.toXd()
    }


/**
 * Uses the same currentUser provider as loggedInUser but passes null through, for callers that
 * handle the no-user case themselves.
 */
val loggedInUserOrNull : Entity?
    get()  {
        return (ServiceLocator.getBean("currentUser") as CurrentUserProvider).get()
    }

/**
 * Returns the provider itself, so callers can call get() later and see the user at that later
 * point.
 */
val currentUser : CurrentUserProvider
    get()  {
        return ServiceLocator.getBean("currentUser") as CurrentUserProvider
    }

/**
 * These expression-bodied getters behave like the block-bodied ones above, with one lookup per
 * read.
 */
val quartzThreadExecutor : Executor
    get() = ServiceLocator.getBean("quartzThreadExecutor") as Executor


val quartzScheduler : Scheduler
    get() = ServiceLocator.getBean("quartzScheduler") as Scheduler

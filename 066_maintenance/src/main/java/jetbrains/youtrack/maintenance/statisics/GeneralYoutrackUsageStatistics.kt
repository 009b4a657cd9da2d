/*
 * Gathers usage statistics for reporting, sorted into integer, boolean and string maps keyed with
 * a "ytsa-" prefix. The integer counts come from the persistent store inside one transaction:
 * issues, user profiles, link types, projects and per-locale users. The string values combine
 * in-memory session times with application metadata and are also read inside a transaction. Each
 * getter is independent, so callers may use them in any order.
 */
package jetbrains.youtrack.maintenance.statisics

import jetbrains.exodus.database.transactional
import jetbrains.charisma.main.CharismaLicenseChecker
import jetbrains.charisma.main.ConfigurationUtil
import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.charisma.persistent.licenseLimitationProvider
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.charisma.statistics.StatisticsCommonParamsProvider
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.config.centralManager
import jetbrains.mps.webr.runtime.session.WebrSessionListenerImpl
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.maintenance.ApplicationStatus
import jetbrains.youtrack.persistent.XdInaccessibleUserProfile
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUserProfile

import kotlinx.dnq.query.filter
import kotlinx.dnq.query.filterIsNotInstance
import kotlinx.dnq.query.roughSize
import kotlinx.dnq.query.size

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter
import org.springframework.stereotype.Service

@Service
class GeneralYoutrackUsageStatistics : StatisticsCommonParamsProvider {

    /**
     * Looked up from the service locator on every access instead of being cached in a field.
     */
    private val applicationStatus: ApplicationStatus
        get() = ServiceLocator.getBean("applicationStatus") as ApplicationStatus
    /**
     * Builds a new UTC formatter on each access and drops milliseconds, so epoch 0 prints as
     * "1970-01-01T00:00:00".
     */
    private val dateTimeFormatter: DateTimeFormatter
        get() = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss").withZoneUTC()

    /**
     * All counts are taken inside one transaction on the transient store, because the entity
     * queries need one to run.
     */
    override fun getIntParams(): Map<String, Int> = DnqUtils.getTransientStore().transactional {

        // Active issues are those whose project is not archived, that are not deleted and that
        // have no draft owner, so drafts are not counted.
        val activeIssues = XdIssue.filter { (it.project.archived ne true) and (it.deleted ne true) and (it.draftOwner eq null) }
        // Excludes banned users and inaccessible profiles, and every per-profile count below is
        // built on this query.
        val activeProfiles = XdUserProfile.filter { (it.user.banned ne true) }.filterIsNotInstance<XdUserProfile, XdInaccessibleUserProfile>()

        // Issue counts use roughSize, an approximate count, while the other entity counts use an
        // exact size.
        val stat = mutableMapOf(
                "ytsa-UsersWithOldFSI" to activeProfiles.filter { it.useNewFsi ne true }.size,
                "ytsa-UsersWithNewFSI" to activeProfiles.filter { it.useNewFsi eq true }.size,

                "ytsa-UsersWithDefaultFSITheme" to activeProfiles.filter { it.uiTheme eq "default" }.size,
                "ytsa-UsersWithDarculaFSITheme" to activeProfiles.filter { it.uiTheme eq "darcula" }.size,

                "ytsa-DirectedLinkTypes" to XdIssueLinkPrototype.filter { it.directed eq true }.size,
                "ytsa-UndirectedLinkTypes" to XdIssueLinkPrototype.filter { it.directed eq false }.size,
                "ytsa-AggregationLinkTypes" to XdIssueLinkPrototype.filter { (it.directed eq true) and (it.aggregation eq true) }.size,

                "ytsa-LicenseUsersCount" to CharismaLicenseChecker.getUserCount(),
                "ytsa-ActiveUsersCount" to licenseLimitationProvider.userCountForLicenseCheck,
                "ytsa-AllUsersCount" to QueryOperations.getSize(UserImpl.all()),

                "ytsa-ActiveProjectsCount" to XdProject.filter { it.archived ne true }.size,
                "ytsa-ProjectsFromJiraCount" to XdProject.filter { (it.archived ne true) and (it.jiraId ne null) }.size,
                "ytsa-ArchivedProjectsCount" to XdProject.filter { it.archived eq true }.size,
                "ytsa-IssuesCount" to activeIssues.roughSize,
                "ytsa-IssuesWithMarkdownCount" to activeIssues.filter { it.usesMarkdown }.roughSize,

                "ytsa-Uptime" to applicationStatus.uptime.toInt()
        )

        val locales = localizer.supportedLocales

        // When the localizer reports no locales, no per-language keys are added. A locale "de"
        // adds the key "ytsa-de-UserLanguage", which counts profiles whose stored locale equals
        // that locale's string form.
        locales?.forEach { localeEntry ->
            stat.put("ytsa-${localeEntry.locale}-UserLanguage",
                    activeProfiles.filter { it.locale eq localeEntry.locale.toString() }.size)
        }

        // The labeled return makes the map the result of the transactional block.
        return@transactional stat
    }

    /**
     * Needs no database access, so no transaction is opened here.
     */
    override fun getBoolParams(): Map<String, Boolean> = mapOf(
            "ytsa-Hosted" to ConfigurationUtil.isYoutrackHosted()
    )

    override fun getStringParams(): Map<String, String> {
        // Latest of the server start time and the last access of any live session
        var ts = applicationStatus.startTime

        // Goes over a copy of the session list, so sessions opening or closing meanwhile do not
        // affect the loop.
        for (session in WebrSessionListenerImpl.getInstance().copiedSessions) {
            // Keeps the greater time. For example, with a start time of 1000 and sessions at 900
            // and 1500, the result is 1500.
            if (session.lastAccessedTime > ts) {
                ts = session.lastAccessedTime
            }
        }

        // The session scan runs before this transaction, and only the metadata reads happen inside
        // it. A missing default time zone is reported as "default".
        return DnqUtils.getTransientStore().transactional {
            mapOf(
                    "ytsa-ServerLastAccessTime" to applyDateFormat(ts),
                    "ytsa-ServerLanguage" to xdApplicationMetaData.locale.toString(),
                    "ytsa-ServerTimeZone" to (xdApplicationMetaData.defaultTimeZoneId ?: "default"),
                    "ytsa-YTVersion" to centralManager.appicationVersion,
                    "ytsa-YTBuild" to centralManager.appicationBuild
            )
        }
    }

    private fun applyDateFormat(time: Long): String {
        return dateTimeFormatter.print(DateTime(time))
    }
}

/*
 * Builds the configuration the web frontend reads as a singleton entity whose every field is a
 * read-only delegate computed by a lambda. The lambdas draw on the service properties in Beans.kt,
 * the current gap request and persistent settings. Grouped settings such as localization, hosting,
 * mobile, ring, system and shortcuts are built as separate config objects.
 */
package jetbrains.youtrack.config

import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.charisma.main.applicationBuild
import jetbrains.charisma.main.doInRootServletUrl
import jetbrains.charisma.persistent.appearanceSettings
import jetbrains.charisma.persistent.applicationMetaData
import jetbrains.charisma.persistent.globalSettings.License
import jetbrains.charisma.smartui.shortcuts.ShortcutsUtil
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.api.statistics.statisticsService
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.filters.gapRequest
import jetbrains.youtrack.gaprest.util.SingletonEntity

open public class FrontendConfig : SingletonEntity() {
    val version by readOnlyDelegate { centralManager.appicationVersion }
    val build by readOnlyDelegate { applicationBuild }
    val logoUrl by readOnlyDelegate { doInRootServletUrl { appearanceSettings.logoUrl } }
    val readOnly by readOnlyDelegate { persistentDataEnvironment.environmentConfig.envIsReadonly }
    /**
     * The !! throws unless a gap request is current. The second argument to getParameter serves as
     * the default for jetbrains.youtrack.default.page: /dashboard with embedded Hub, /issues
     * otherwise. With context path /youtrack, no parameter set and embedded Hub, the result is
     * /youtrack/dashboard.
     */
    val defaultPage by readOnlyDelegate { "${gapRequest!!.contextPath}${ConfigurationParameter.getParameter("jetbrains.youtrack.default.page", if (ringConfig.hasEmbeddedHub()) "/dashboard" else "/issues")}" }
    val contextPath by readOnlyDelegate { gapRequest!!.contextPath }
    val statisticsEnabled by readOnlyDelegate { statisticsService.isAllowedToCollectStat }
    val l10n by readOnlyDelegate { L10NFrontendConfig() }
    val hosted by readOnlyDelegate { HostedFrontendConfig() }
    val mobile by readOnlyDelegate { YouTrackMobileConfig() }
    val ring by readOnlyDelegate { RingFrontendConfig() }
    val system by readOnlyDelegate { SystemFrontendConfig() }
    val shortcuts by readOnlyDelegate { ShortcutsConfig(ShortcutsUtil.exportCurrent()) }
    /**
     * The application metadata is cast to Entity and wrapped as a License so that its error can be
     * read.
     */
    val licenseError by readOnlyDelegate { XodusDatabase.wrap(License::class.java, applicationMetaData as Entity).error }
}

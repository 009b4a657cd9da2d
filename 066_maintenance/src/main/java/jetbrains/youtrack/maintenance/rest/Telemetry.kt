/*
 * Assembles the admin telemetry report from JVM, database store, servlet and session metrics.
 * Every property is a getter, so each value is computed when it is read rather than when the
 * object is built. Host details such as folders, processors and memory go through standaloneOnly
 * and become null on hosted installations. Nested OnlineUsers and Jobs snapshots are created on
 * each read, and access requires ADMIN_READ_APP.
 */
package jetbrains.youtrack.maintenance.rest

import java.io.File

import jetbrains.charisma.main.ConfigurationUtil
import jetbrains.charisma.maintenance.MaintenanceUtil
import jetbrains.charisma.persistent.diskSpaceManagement
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.charisma.persistent.textIndexManager
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.exodus.env.EnvironmentStatistics
import jetbrains.gap.resource.Secured
import jetbrains.mps.webr.runtime.servlet.MainServlet
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.persistentEntityStore
import jetbrains.youtrack.gaprest.util.SingletonEntity
import jetbrains.youtrack.maintenance.applicationStatus
import jetbrains.springframework.configuration.runtime.ServiceLocator

import org.joda.time.Period
import org.joda.time.format.PeriodFormat

open class Telemetry : SingletonEntity(), Secured {
    val installationFolder
        get() = standaloneOnly { System.getProperty("jetbrains.youtrack.installation-dir") }

    val databaseLocation
        get() = standaloneOnly { ServiceLocator.getResolver().parseStringValue("database.location") }

    /**
     * Reports the parent of the log directory, so a logDir of /opt/app/logs yields /opt/app.
     */
    val logsLocation
        get() = standaloneOnly { File(System.getProperty("jetbrains.youtrack.logDir")).parent }

    val availableProcessors
        get() = standaloneOnly { Runtime.getRuntime().availableProcessors() }

    /**
     * These three figures are the heap limit, the heap currently reserved, and the reserved part
     * in use. Used memory is total minus free, so 512 MB total with 200 MB free reports 312 MB.
     */
    val availableMemory
        get() = standaloneOnly { MaintenanceUtil.formatMemorySize(Runtime.getRuntime().maxMemory()) }

    val allocatedMemory
        get() = standaloneOnly { MaintenanceUtil.formatMemorySize(Runtime.getRuntime().totalMemory()) }

    val usedMemory
        get() = standaloneOnly { MaintenanceUtil.formatMemorySize(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) }

    /**
     * Turns the uptime into a Joda Period and prints it in words, using the application locale.
     */
    val uptime: String
        get() = PeriodFormat.wordBased(xdApplicationMetaData.locale).print(Period(applicationStatus.uptime))

    val startedTime
        get() = applicationStatus.startTime

    val databaseBackgroundThreads
        get() = persistentEntityStore.asyncProcessor.threadCount

    val pendingAsyncJobs
        get() = persistentEntityStore.asyncProcessor.pendingJobs()

    /**
     * The cast is needed because entityIterableCache is read from the implementation class; any
     * other store type throws ClassCastException here.
     */
    val cachedResultsCountInDBQueriesCache
        get() = (persistentEntityStore as PersistentEntityStoreImpl).entityIterableCache.count()

    /**
     * Formats the cache hit rate, a fraction, as a percentage string.
     */
    val databaseQueriesCacheHitRate: String
        get() = MaintenanceUtil.formatFractionInPercents((persistentEntityStore as PersistentEntityStoreImpl).entityIterableCache.hitRate().toDouble())

    val blobStringsCacheHitRate: String
        get() = MaintenanceUtil.formatFractionInPercents(persistentEntityStore.blobVault.stringContentCacheHitRate.toDouble())

    val totalTransactions
        get() = persistentEntityStore.environment.statistics.getStatisticsItem(EnvironmentStatistics.Type.TRANSACTIONS).total

    /**
     * Uses the mean of the same TRANSACTIONS statistics item whose total is reported above.
     */
    val transactionsPerSecond: String
        get() = MaintenanceUtil.formatFraction(persistentEntityStore.environment.statistics.getStatisticsItem(EnvironmentStatistics.Type.TRANSACTIONS).mean)

    val requestsPerSecond: String
        get() = MaintenanceUtil.formatFraction(MainServlet.getRequestsPerSecond())

    /**
     * Reports the environment's own disk usage statistic. fullDatabaseSize below comes from
     * diskSpaceManagement instead, which TelemetryResource invalidates before building this
     * object.
     */
    val databaseSize: String
        get() = MaintenanceUtil.formatDiskSpace(persistentEntityStore.environment.statistics.getStatisticsItem(EnvironmentStatistics.Type.DISK_USAGE).total)

    val fullDatabaseSize: String
        get() = MaintenanceUtil.formatDiskSpace(diskSpaceManagement.storageSize)

    val textIndexSize: String
        get() = MaintenanceUtil.formatDiskSpace(textIndexManager.storeSize)

    val onlineUsers
        get() = OnlineUsers()

    val jobs
        get() = Jobs()

    override fun canAccess() = loggedInUser.hasPermission(Permission.ADMIN_READ_APP)

    // Hosted instances don't expose host details, so these values are null there
    private fun <T> standaloneOnly(value: () -> T) = if (ConfigurationUtil.isYoutrackHosted()) null else value()

}

/*
 * Once a minute, outside hosted and test setups, reads the entity store's usable space. When the
 * space is low and falling, it estimates how long until the disk is full from the change since the
 * previous sample, then stores that estimate in the database backup config. Each read-write run
 * records a new sample at the end.
 */
package jetbrains.charisma.persistent.scheduling

import jetbrains.charisma.main.ConfigurationUtil
import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.persistent.FreeDiskSpaceSamples
import jetbrains.charisma.persistent.databaseBackupConfig
import jetbrains.charisma.scheduling.LocalCronScheduling
import jetbrains.exodus.entitystore.PersistentEntityStore
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.XdDatabaseBackupConfig
import kotlinx.dnq.toXd
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
@LocalScoped
class VerifyUsableSpaceScheduling : LocalCronScheduling() {

    private val dbBackupConfig: XdDatabaseBackupConfig get() = databaseBackupConfig.toXd()

    @Autowired
    private lateinit var persistentEntityStore: PersistentEntityStore

    @Autowired
    private lateinit var freeDiskSpaceSamples: FreeDiskSpaceSamples

    override val cron: String = "0 * * * * ?" // every minute

    override fun shouldSchedule() = !(ConfigurationUtil.isYoutrackHosted() || ConfigurationUtil.isTestMode())

    override fun execute() {
        // A read-only environment returns before anything is written, so no sample is added and
        // the stored estimate is not reset.
        if (transientEntityStore.persistentStore.environment.environmentConfig.envIsReadonly) return
        // The estimate is reset first, so it stays 0 unless this run computes one under 24 hours.
        dbBackupConfig.timeToExhaustDisk = 0L
        val freeSpace = persistentEntityStore.usableSpace
        if (freeSpace < 1_000_000_000) {
            val latestSample = freeDiskSpaceSamples.latestSample
            if (latestSample != null) {
                val latestFreeSpace = latestSample.second
                if (latestFreeSpace > freeSpace) {
                    // Linear extrapolation: the latest sample is 600,000 ms old at 900,000,000 and
                    // space is now 800,000,000, so 600,000 × 800,000,000 / 100,000,000 = 4,800,000
                    // ms.
                    val timeToExhaustDisk = (System.currentTimeMillis() - latestSample.first) * freeSpace.toDouble() / (latestFreeSpace - freeSpace)
                    // 86,400,000 ms is 24 hours; longer estimates leave the value at 0.
                    if (timeToExhaustDisk < 86400000) {
                        dbBackupConfig.timeToExhaustDisk = timeToExhaustDisk.toLong()
                    }
                }
            }
        }
        // The sample is recorded whatever the amount of free space, so the next run measures the
        // change over one interval.
        freeDiskSpaceSamples.addSample(freeSpace)
    }
}

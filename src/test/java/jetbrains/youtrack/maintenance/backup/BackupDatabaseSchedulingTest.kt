package jetbrains.youtrack.maintenance.backup

import jetbrains.charisma.TrackerWebApp
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.GreenMailUtil
import com.icegreen.greenmail.util.ServerSetup
import jetbrains.charisma.main.ConfigurationUtil
import jetbrains.charisma.main.domainName
import jetbrains.charisma.main.principalManager
import jetbrains.charisma.maintenance.backupFolder
import jetbrains.charisma.persistent.notificationsConfig
import jetbrains.charisma.scheduling.quartzScheduler
import jetbrains.exodus.database.transactional
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.persistent.XdDatabaseBackupConfig
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.quartz.JobExecutionContext
import org.quartz.JobExecutionException
import org.quartz.JobKey
import org.quartz.impl.matchers.KeyMatcher
import org.quartz.listeners.JobListenerSupport
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.mail.internet.InternetAddress

/**
 * The backups of the started tracker: the backup on request (AsyncBackupBean) writes the store to the backups folder
 * the bundle gives, and the list of backups shows it; the scheduled backup (BackupDatabaseScheduling, run once by its
 * Quartz job) is refused without the disk space a licence grants, records the error and mails the notified admin
 * through the SMTP server of the notification settings.
 */
class BackupDatabaseSchedulingTest {
    companion object {
        @ClassRule @JvmField
        val app = TrackerWebApp()
    }

    private val backups = Files.createTempDirectory("backups").toFile()
    private val store get() = DnqUtils.getTransientStore()
    private val config get() = (ServiceLocator.getBean("databaseBackupConfig") as Entity).toXd<XdDatabaseBackupConfig>()
    private val root get() = XdUser.findUser("root")!!

    /** The backup settings' folder (the backups of the bundle's start have none given here). */
    @Before
    fun useBackupsFolder() = store.transactional { config.backupLocation = backups.path }

    private fun <T> asRoot(block: () -> T): T = store.transactional {
        principalManager.setTemporaryServerPrincipal(root.entity)
        try {
            block()
        } finally {
            principalManager.unsetTemporaryServerPrincipal()
        }
    }

    private fun runJobOnce(name: String) {
        val key = JobKey(name, domainName)
        assertTrue("$name is scheduled by the start", quartzScheduler.checkExists(key))
        val done = CountDownLatch(1)
        quartzScheduler.listenerManager.addJobListener(object : JobListenerSupport() {
            override fun getName() = "test-$name"
            override fun jobWasExecuted(context: JobExecutionContext, jobException: JobExecutionException?) = done.countDown()
        }, KeyMatcher.keyEquals(key))
        try {
            quartzScheduler.triggerJob(key)
            assertTrue("$name ran", done.await(60, TimeUnit.SECONDS))
        } finally {
            quartzScheduler.listenerManager.removeJobListener("test-$name")
        }
    }

    @Test
    fun backupOnRequestWritesAFileThatTheBackupsListShows() {
        val backup = ServiceLocator.getBean("asyncBackupBean") as AsyncBackupBean
        backup.asyncBackup()
        val end = System.currentTimeMillis() + 60_000
        while (backup.backupInProgress && System.currentTimeMillis() < end) {
            Thread.sleep(100)
        }

        val files = store.transactional { backupFolder.listBackupFiles() }
        assertEquals(1, files.size)
        assertEquals(backups, files[0].parentFile)
        // the store's log files, in a tar.gz archive (the settings' default)
        TarArchiveInputStream(GzipCompressorInputStream(files[0].inputStream())).use { tar ->
            assertTrue(generateSequence { tar.nextTarEntry }.any { it.name.endsWith(".xd") })
        }
        assertEquals(listOf(files[0].name), asRoot { BackupFilesResource().getAll().map { it.name }.toList() })
    }

    @Test
    fun scheduledBackupWithoutLicensedDiskSpaceMailsTheNotifiedAdmin() {
        val smtp = GreenMail(ServerSetup(0, "localhost", "smtp").dynamicPort())
        smtp.start()
        try {
            store.transactional {
                XdNotificationsConfig(notificationsConfig).apply {
                    enableSmtp = true
                    smtpHost = "localhost"
                    smtpPort = smtp.smtp.port
                    smtpFrom = "tracker@localhost"
                }
                root.email = "admin@localhost"
                config.isOn = true
                config.notifiedUsers.add(root)
            }
            // as the settings page does once the notification settings are saved
            store.transactional { ConfigurationUtil.initConfiguration() }
            runJobOnce("BackupDatabaseScheduling")

            assertTrue("the failed-backup mail arrives", smtp.waitForIncomingEmail(30_000, 1))
            val mail = smtp.receivedMessages.single()
            assertEquals("admin@localhost", (mail.allRecipients.single() as InternetAddress).address)
            assertEquals("Database backup failed", mail.subject)
            assertTrue(GreenMailUtil.getBody(mail), GreenMailUtil.getBody(mail).contains("disk space"))
            store.transactional { assertEquals(1, config.errors.toList().size) }
        } finally {
            smtp.stop()
            store.transactional { config.isOn = false }
        }
    }
}

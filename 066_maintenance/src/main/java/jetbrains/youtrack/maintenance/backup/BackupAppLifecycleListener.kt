/*
 * At application start, prepares the persisted backup configuration and copies its settings into
 * the backup bean. Defaults are filled in on the DatabaseBackupConfig entity first. In hosted
 * mode, backups are switched off and the location is reset to the default. The bean then receives
 * the root backup folder path, the zip flag and a file-name prefix built from the application name
 * and version.
 */
package jetbrains.youtrack.maintenance.backup

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics

import jetbrains.charisma.main.ConfigurationUtil
import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.maintenance.CancellableBackupBean
import jetbrains.charisma.persistent.DatabaseBackupConfigImpl
import jetbrains.charisma.persistent.DatabaseBackupFolder
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.application.AppLifecycleListenerAdapter
import jetbrains.youtrack.config.centralManager

import org.springframework.stereotype.Service

import webr.framework.controller.CentralManager

@Service
@LocalScoped
class BackupAppLifecycleListener : AppLifecycleListenerAdapter() {

    override fun start() {
        val backupConfig = ServiceLocator.getBean("databaseBackupConfig") as Entity
        (DnqUtils.getPersistentClassInstance(backupConfig, "DatabaseBackupConfig") as DatabaseBackupConfigImpl).checkDefaults(backupConfig)


        // Hosted mode forces isOn to false and restores the default backup location, overriding
        // whatever is stored.
        if (ConfigurationUtil.isYoutrackHosted()) {
            PrimitiveAssociationSemantics.set(backupConfig, "isOn", false, Boolean::class.java)
            (DnqUtils.getPersistentClassInstance(backupConfig, "DatabaseBackupConfig") as DatabaseBackupConfigImpl).resetBackupLocationToDefault(backupConfig)
        }

        val backupBean = ServiceLocator.getBean("backupBean") as CancellableBackupBean

        val bf = ServiceLocator.getBean("backupFolder") as DatabaseBackupFolder

        backupBean.backupPath = bf.rootBackupFolder.absolutePath
        // The !! makes startup fail with an exception if the stored zipArhive value is null.
        backupBean.backupToZip = PrimitiveAssociationSemantics.get(backupConfig, "zipArhive", Boolean::class.java, null)!! as Boolean

        var prefix = centralManager.applicationName
        if (ConfigurationUtil.isYoutrackHosted()) {
            prefix = prefix + "InCloud"
        }
        // For an application named App with version "X Y", hosted mode produces the prefix
        // AppInCloud_X_Y_, since spaces in the version become underscores.
        prefix += "_" + (ServiceLocator.getBean("centralManager") as CentralManager).appicationVersion.replace(' ', '_') + "_"
        backupBean.backupNamePrefix = prefix
    }
}

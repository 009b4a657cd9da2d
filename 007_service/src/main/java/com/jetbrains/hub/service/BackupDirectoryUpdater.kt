/*
 * Registers a listener that copies the backup settings location into the bundle properties service
 * each time that location is updated, which keeps the bundle's backup directory in step with the
 * stored settings.
 */
package com.jetbrains.hub.service

import com.jetbrains.bundle.api.properties.BundlePropertiesService

import jetbrains.exodus.entitystore.EventsMultiplexer
import jetbrains.jetpass.userManagement.persistence.dnq.XdBackupSettings

import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.addListener
import kotlinx.dnq.util.hasChanges

fun updateBackupDirectoryOnBackupSettingsChange(
    eventsMultiplexer: EventsMultiplexer,
    bundleAPI: BundlePropertiesService
) {
    // Reads the location from XdBackupSettings.get() rather than from the entities passed to the
    // listener.
    fun updateBackupDirectory() {
        val backupDirectory = XdBackupSettings.get().location
        bundleAPI.setBackupDirectory(backupDirectory)
    }
    eventsMultiplexer.addListener(XdBackupSettings, object : XdEntityListener<XdBackupSettings> {
        override fun updatedSync(old: XdBackupSettings, current: XdBackupSettings) {
            if (old.hasChanges(XdBackupSettings::location)) {
                updateBackupDirectory()
            }
        }
    })
}

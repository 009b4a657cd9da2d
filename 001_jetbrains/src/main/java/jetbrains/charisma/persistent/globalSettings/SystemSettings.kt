/*
 * Exposes application-wide settings as one database-backed REST entity, readable and writable only
 * with the admin read or update permission. Most fields live on the entity itself, but baseUrl is
 * stored in notificationsConfig with validation, the statistics flag in applicationMetaDataAux,
 * and the read-only flag in the persistent environment config. updateFrom applies the listed
 * properties from an incoming entity, then handles maxUploadFileSize separately so a hosted upper
 * limit can reject it first.
 */
package jetbrains.charisma.persistent.globalSettings

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import java.net.MalformedURLException
import java.net.URL
import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.charisma.main.ConfigurationUtil
import jetbrains.charisma.persistent.ApplicationMetaDataImpl
import jetbrains.charisma.persistent.applicationMetaDataAux
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.notificationsConfig
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.simple
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.integer
import jetbrains.gap.resource.metadata.long
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.config.persistentDataEnvironment
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.helpers.EntityPropertyNullableDelegate
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.gaprest.exception.LocalizedFieldException
import jetbrains.youtrack.gaprest.exception.invalidFieldError
import jetbrains.youtrack.gaprest.util.SingletonDatabaseEntity
import kotlin.reflect.KProperty

open class SystemSettings : SingletonDatabaseEntity(), Secured {
    /**
     * Backed by the "baseUrl" property of notificationsConfig rather than this entity, and every
     * write goes through the URL checks in getBaseUrlDelegate.
     */
    var baseUrl by nullableDelegate<_, String> { getBaseUrlDelegate() }
    var maxUploadFileSize by long()
    var maxOrderedIssues by integer()
    var maxExportItems by integer()
    var administratorEmail by string()

    /**
     * Not stored on this entity: each read and write goes straight to applicationMetaDataAux.
     */
    var allowStatisticsCollection: Boolean by delegate {
        object : PropertyDelegate<SystemSettings, Boolean>(simple()) {
            override fun getValue(thisRef: SystemSettings, property: KProperty<*>) = applicationMetaDataAux.allowStatisticsCollection
            override fun setValue(thisRef: SystemSettings, property: KProperty<*>, value: Boolean) {
                applicationMetaDataAux.allowStatisticsCollection = value
            }
        }
    }

    /**
     * Flips the readonly flag of the persistent environment config directly, so the change takes
     * effect on the data environment itself.
     */
    var isApplicationReadOnly: Boolean by delegate {
        object: PropertyDelegate<SystemSettings, Boolean>(simple()) {
            override fun getValue(thisRef: SystemSettings, property: KProperty<*>): Boolean = persistentDataEnvironment.environmentConfig.envIsReadonly
            override fun setValue(thisRef: SystemSettings, property: KProperty<*>, value: Boolean) {
                persistentDataEnvironment.environmentConfig.envIsReadonly = value
            }
        }
    }

    override val mpsClass: ApplicationMetaDataImpl
        get() {
            // The cast assumes the entity's store is a TransientEntityStoreImpl; any other store
            // type fails with a ClassCastException.
            return (entity.store as TransientEntityStoreImpl).getCachedPersistentClassInstance(ApplicationMetaDataImpl::class.java) as ApplicationMetaDataImpl
        }


    override fun updateFrom(that: Entity) {
        // maxUploadFileSize is left out of this list so that it passes through the hosted-limit
        // check in applyMaxUploadSize.
        listOf(
                SystemSettings::baseUrl,
                SystemSettings::maxOrderedIssues,
                SystemSettings::maxExportItems,
                SystemSettings::allowStatisticsCollection,
                SystemSettings::isApplicationReadOnly,
                SystemSettings::administratorEmail
        ).forEach { apply(that, it) }
        // Runs only when the incoming entity provides the field, and the cast assumes that entity
        // is a SystemSettings.
        if (that.provides(SystemSettings::maxUploadFileSize)) {
            applyMaxUploadSize((that as SystemSettings).maxUploadFileSize)
        }
    }

    private fun applyMaxUploadSize(value: Long) {
        // The limit is enforced only on hosted instances. With a limit of "1000" and a value of
        // 2000, the request fails and the field is not changed. A non-numeric limit is ignored, so
        // the value is accepted.
        if (ConfigurationUtil.isYoutrackHosted()) {
            val limit = ConfigurationParameter.getParameter(ConfigurationUtil.FILE_UPLOAD_UPPER_LIMIT)
            if (limit != null) {
                try {
                    if (limit.toLong() < value) {
                        // Propagates out of the try block, because the catch handles only
                        // NumberFormatException.
                        throw LocalizedBadRequestException("SystemSettings.file_size_is_too_big",
                                        limit.toLong())
                    }
                } catch (ignored: NumberFormatException) {
                }
            }
        }
        // Reached when the instance is not hosted, no limit is configured, the limit is
        // non-numeric, or the value is at or below the limit.
        maxUploadFileSize = value
    }

    override fun canAccess(): Boolean {
        return loggedInUser.hasPermission(Permission.ADMIN_READ_APP)
    }

    override fun canUpdate() = loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP)

    companion object {

        // Each call builds a new delegate that validates a value before storing it in
        // notificationsConfig.
        fun getBaseUrlDelegate(): EntityPropertyNullableDelegate<SystemSettings, String> =
                object : EntityPropertyNullableDelegate<SystemSettings, String>(notificationsConfig, String::class.java, "baseUrl") {
                    override fun setValue(thisRef: SystemSettings, property: KProperty<*>, value: String?) {
                        try {
                            val url = URL(value)
                            // Rejects any protocol other than http in any letter case or https.
                            if (!url.protocol.equals("http", ignoreCase = true) && !url.protocol.equals("https")) {
                                invalidBaseUrl("SystemSettings.invalid_protocol")
                            }
                            if (value!!.endsWith("/") || value.endsWith("\\")) {
                                invalidBaseUrl("SystemSettings.base_url_cannot_end_with_slash")
                            }
                            // The value is stored only after every check has passed.
                            super.setValue(thisRef, property, value)
                        } catch (e: MalformedURLException) {
                            invalidBaseUrl("SystemSettings.malformed_url")
                        }
                    }
                }

        // Always throws, so a call to it ends the setter before the value can be stored.
        private fun invalidBaseUrl(localizationId: String) {
            throw LocalizedFieldException("baseUrl", SystemSettings::class.java,
                    invalidFieldError(SystemSettings::class.java, "baseUrl"),
                    localizationId)
        }
    }
}

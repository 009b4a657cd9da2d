/*
 * Exposes the singleton Jabber notification settings as an entity whose fields map onto stored
 * properties of the notifications configuration. Every field except isEnabled passes readAccess as
 * a filter, which ties it to the ADMIN_UPDATE_APP permission. updateFrom copies the scalar fields
 * and the SSL key link from an incoming entity, then reinitialises configuration.
 */
package jetbrains.charisma.persistent.globalSettings

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.charisma.main.ConfigurationUtil
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.charisma.ssl.keystore.StorageEntry
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.persistent.NotificationsConfigImpl
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.gaprest.util.SingletonDatabaseEntity
import kotlin.reflect.KMutableProperty1

open class JabberSettings : SingletonDatabaseEntity(), Secured {
    var isEnabled: Boolean by boolean().by("enableJabber")

    @JsonIgnore
    val readAccess: (JabberSettings, Any?) -> Boolean = { settings, _ -> settings.canUpdate() }

    var host: String by delegate { JabberServerDelegate() }.filter(readAccess)

    var port: Int by delegate { JabberPortDelegate() }.filter(readAccess)

    var serviceName: String? by string().by("jabberServiceName").filter(readAccess)
    var login: String? by string().by("jabberLogin").filter(readAccess)

    /**
     * The password can be set from JSON but is never written back out.
     */
    @get:JsonIgnore
    @set:JsonProperty
    var password: String? by string().by("jabberPassword").filter(readAccess)

    var isBotEnabled: Boolean by boolean().by("enableJabberBot").filter(readAccess)
    var legacySSL: Boolean by boolean().by("jabberLegacySSL").filter(readAccess)

    var sslKey: StorageEntry? by directed(StorageEntry::class).by("jabberSslKey").filter(readAccess)

    override val mpsClass: NotificationsConfigImpl
        get() = (entity.store as TransientEntityStoreImpl).getCachedPersistentClassInstance(NotificationsConfigImpl::class.java) as NotificationsConfigImpl

    override fun updateFrom(that: Entity) {
        properties.forEach { p -> apply(that, p) }
        // sslKey is a link, not a scalar, so it needs applyLink rather than apply.
        applyLink(that, JabberSettings::sslKey)
        // Runs only after all fields are copied, so the reloaded configuration sees the new
        // values.
        ConfigurationUtil.initConfiguration()
    }

    /**
     * Builds a new list on each access; sslKey is left out because updateFrom links it separately.
     */
    private val properties: List<KMutableProperty1<JabberSettings, out Comparable<*>?>>
        get() = listOf(
            JabberSettings::isEnabled,
            JabberSettings::host,
            JabberSettings::port,
            JabberSettings::serviceName,
            JabberSettings::login,
            JabberSettings::password,
            JabberSettings::isBotEnabled,
            JabberSettings::legacySSL
        )

    /**
     * Any caller may read the entity; restrictions come from the per-field filters.
     */
    override fun canAccess() = true
    override fun canUpdate() = loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP)
}

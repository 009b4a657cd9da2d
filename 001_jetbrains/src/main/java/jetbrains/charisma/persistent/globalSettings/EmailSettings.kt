/*
 * Exposes the SMTP mail settings as a singleton resource over the stored notifications
 * configuration. Each field maps to a stored property through a delegate, and every field except
 * the enable flag is hidden from users lacking the app read permission. Updates copy the enable
 * flag first and copy the remaining fields and the SSL key link only when that flag ends up true.
 */
package jetbrains.charisma.persistent.globalSettings

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.charisma.ssl.keystore.StorageEntry
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.persistent.NotificationsConfigImpl
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.gaprest.util.SingletonDatabaseEntity
import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl

open class EmailSettings : SingletonDatabaseEntity(), Secured {
    override val mpsClass: NotificationsConfigImpl get() {
        // Takes the cached NotificationsConfigImpl instance from the entity's store; the cast
        // assumes the store is a TransientEntityStoreImpl.
        return (entity.store as TransientEntityStoreImpl).getCachedPersistentClassInstance(NotificationsConfigImpl::class.java) as NotificationsConfigImpl
    }

    var isEnabled: Boolean by boolean().by("enableSmtp")

    // All settings except the enable flag are readable only with the app read permission
    @JsonIgnore
    val readAccess = { _: EmailSettings, _: Any? -> loggedInUser.hasPermission(Permission.ADMIN_READ_APP) }

    var host: String? by string().by("smtpHost").filter(readAccess)

    var port: Int by delegate { SmtpPortDelegate() }.filter(readAccess)

    var mailProtocol: MailSendProtocol? by nullableDelegate<_, MailSendProtocol> { MailProtocolDelegate() }.filter(readAccess)

    var login: String? by string().by("smtpLogin").filter(readAccess)

    /**
     * The password is write-only in JSON: it is accepted on input but never serialized.
     */
    @get:JsonIgnore
    @set:JsonProperty
    var password: String? by string().by("smtpPassword").filter(readAccess)

    var sslKey: StorageEntry? by directed(StorageEntry::class).filter(readAccess)

    /**
     * One delegate combines the two stored properties smtpFrom and smtpFromPersonal into a single
     * value.
     */
    var from: String by nullableDelegate { SmtpFromDelegate<EmailSettings>("smtpFrom", "smtpFromPersonal") }.filter(readAccess)


    override fun updateFrom(that: Entity) {
        val properties1 = listOf(
                EmailSettings::host,
                EmailSettings::port,
                EmailSettings::login,
                EmailSettings::password,
                EmailSettings::from,
                EmailSettings::mailProtocol
        )
        // Must run before the check below, which reads the flag just applied; disabling leaves all
        // other stored settings untouched.
        this.apply(that, EmailSettings::isEnabled)
        if (isEnabled) {
            // Inside run, this is the incoming entity, so the target has to be named explicitly.
            that.run { properties1.forEach { this@EmailSettings.apply(this, it) } }
            this.applyLink(that, EmailSettings::sslKey)
        }
    }

    override fun canAccess(): Boolean = true
    /**
     * Anyone may read the resource, but updates need ADMIN_UPDATE_APP.
     */
    override fun canUpdate(): Boolean = loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP)
}

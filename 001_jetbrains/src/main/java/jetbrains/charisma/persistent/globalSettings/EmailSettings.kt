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

class EmailSettings : SingletonDatabaseEntity(), Secured {
    override val mpsClass: NotificationsConfigImpl get() {
        return (entity.store as TransientEntityStoreImpl).getCachedPersistentClassInstance(NotificationsConfigImpl::class.java) as NotificationsConfigImpl
    }

    var isEnabled: Boolean
        get() = isEnabledDelegate.getValue(this, EmailSettings::isEnabled)
        set(value) = isEnabledDelegate.setValue(this, EmailSettings::isEnabled, value)
    private val isEnabledDelegate = boolean(this).by("enableSmtp")

    // All settings except the enable flag are readable only with the app read permission
    @JsonIgnore
    val readAccess = { _: EmailSettings, _: Any? -> loggedInUser.hasPermission(Permission.ADMIN_READ_APP) }

    /**
     * If the filter yields no delegate, reads return null and writes are silently dropped.
     */
    var host: String?
        get() = hostDelegate?.getValue(this, EmailSettings::host)
        set(value) {hostDelegate?.setValue(this, EmailSettings::host, value)}
    private val hostDelegate = string(this).by("smtpHost").filter(readAccess)

    var port: Int
        get() = portDelegate.getValue(this, EmailSettings::port)
        set(value) = portDelegate.setValue(this, EmailSettings::port,value)
    private val portDelegate = delegate(this, { SmtpPortDelegate() }).filter(readAccess)

    var mailProtocol: MailSendProtocol?
        get() = mailProtocolDelegate?.getValue(this, EmailSettings::mailProtocol)
        set(value) {mailProtocolDelegate?.setValue(this, EmailSettings::mailProtocol,value)}
    private val mailProtocolDelegate = nullableDelegate(this, { MailProtocolDelegate() }).filter(readAccess)

    var login: String?
        get() = loginDelegate?.getValue(this, EmailSettings::login)
        set(value) = loginDelegate?.setValue(this, EmailSettings::login, value) ?: Unit
    private val loginDelegate = string(this).by("smtpLogin").filter(readAccess)

    /**
     * The password can be set from JSON but is never written out in responses.
     */
    @get:JsonIgnore
    @set:JsonProperty
    var password: String?
        get() = passwordDelegate?.getValue(this, EmailSettings::password)
        set(value) = passwordDelegate?.setValue(this, EmailSettings::password, value) ?: Unit
    private val passwordDelegate = string(this).by("smtpPassword").filter(readAccess)

    var sslKey: StorageEntry?
        get() = sslKeyDelegate?.getValue(this, EmailSettings::sslKey)
        set(value) = sslKeyDelegate?.setValue(this, EmailSettings::sslKey, value) ?: Unit
    private val sslKeyDelegate = directed(this, StorageEntry::class).filter(readAccess)

    var from: String
        get() = fromDelegate.getValue(this, EmailSettings::from)
        set(value) = fromDelegate.setValue(this, EmailSettings::from, value)
    /**
     * The sender is built from two stored fields, the address and the personal name.
     */
    private val fromDelegate = nullableDelegate(this, { SmtpFromDelegate<EmailSettings>("smtpFrom", "smtpFromPersonal") }).filter(readAccess)


    override fun updateFrom(that: Entity) {
        val properties1 = listOf(
                EmailSettings::host,
                EmailSettings::port,
                EmailSettings::login,
                EmailSettings::password,
                EmailSettings::from,
                EmailSettings::mailProtocol
        )
        // The enable flag is copied first because the check below reads the value just written,
        // not the previous one.
        this.apply(that, EmailSettings::isEnabled)
        // When email is disabled, the stored host, port, login, password, sender, protocol and key
        // stay as they were, so turning it back on later restores them.
        if (isEnabled) {
            that.run { properties1.forEach { this@EmailSettings.apply(this, it) } }
            // The key is a link to a stored entry, not a plain property, so it is copied
            // separately from the list above.
            this.applyLink(that, EmailSettings::sslKey)
        }
    }

    /**
     * Anyone may see the entity, but the per-field filters hide everything except the enable flag.
     */
    override fun canAccess(): Boolean = true
    override fun canUpdate(): Boolean = loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP)
}

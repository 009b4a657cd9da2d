/*
 * Reads and writes the service's settings, one stored record per kind. Public, licence and backup
 * settings are typed entities of the model, while mail, Jabber and client-certificate settings are
 * untyped store entities found by their type name; most fields of every kind are raw properties
 * read back with casts. Reads wrap the record into an API item with no permission check, and a
 * record that does not exist yet is made on first read. update checks the update right once, picks
 * the record by the runtime class of the change, checks that the given id is that record's uuid,
 * writes the non-null fields and returns the record wrapped again. XdJetPassSettingsDAO serves the
 * three typed kinds through the generic entity DAO by delegating to XdSettingsDAO.
 */
package jetbrains.jetpass.dao.dnq.impl

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.settings.BackupSettings
import jetbrains.jetpass.api.settings.ClientCertAuthSettings
import jetbrains.jetpass.api.settings.JabberSettings
import jetbrains.jetpass.api.settings.LicenseSettings
import jetbrains.jetpass.api.settings.PublicSettings
import jetbrains.jetpass.api.settings.SMTPSettings
import jetbrains.jetpass.api.settings.Settings
import jetbrains.jetpass.dao.api.DataWriteException
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.api.LicenseViolationException
import jetbrains.jetpass.dao.api.SecurityViolationException
import jetbrains.jetpass.dao.api.SettingsDAO
import jetbrains.jetpass.dao.dnq.api.JetPassSettingsDAO
import jetbrains.jetpass.dao.dnq.api.security.CreateGlobalSecurity
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.pojo.api.settings.BackupSettingsImpl
import jetbrains.jetpass.pojo.api.settings.ClientCertAuthSettingsImpl
import jetbrains.jetpass.pojo.api.settings.JabberSettingsImpl
import jetbrains.jetpass.pojo.api.settings.LicenseSettingsImpl
import jetbrains.jetpass.pojo.api.settings.LocaleImpl
import jetbrains.jetpass.pojo.api.settings.PublicSettingsImpl
import jetbrains.jetpass.pojo.api.settings.SMTPSettingsImpl
import jetbrains.jetpass.userManagement.persistence.dnq.XdBackupSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdLicenseSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdPublicSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import jetbrains.ring.license.reader.LicenseReader
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import java.util.UUID

/**
 * The settings of the service in its store, each kind once: the public settings, the licence of the
 * service itself (its root service), the backup settings (the entities of the model), and the
 * settings of mail, Jabber and the client certificate login, kept in one entity of their own type
 * each (made with a new id when first read).
 *
 * Anybody may read the settings; a change needs [security] (the low-level admin permission). A
 * licence is stored only if the licence library reads its name and key.
 */
class XdSettingsDAO(val security: CreateGlobalSecurity<XdUUIDObject>) : SettingsDAO {

    /**
     * The public settings entity is the model's single instance.
     */
    override fun getPublicSettings(): PublicSettings = legacyTransactional { wrapPublic(XdPublicSettings.instance) }

    /**
     * licenseEntity can create the entity, so this read may write to the store.
     */
    override fun getLicenseSettings(): LicenseSettings = legacyTransactional { wrapLicense(licenseEntity()) }

    /**
     * The lambda parameter is the transaction's store session; single makes the entity with a
     * fresh uuid when none exists, so the first read writes.
     */
    override fun getSMTPSettings(): SMTPSettings = legacyTransactional { wrapSMTP(it.single(SMTP_TYPE)) }

    override fun getJabberSettings(): JabberSettings = legacyTransactional { wrapJabber(it.single(JABBER_TYPE)) }

    /**
     * The backup settings come from XdRoots.
     */
    override fun getBackupSettings(): BackupSettings = legacyTransactional { wrapBackup(XdRoots.backupSettings) }

    /**
     * Like the mail settings, the record is made on the first read if absent.
     */
    override fun getClientCertAuthSettings(): ClientCertAuthSettings = legacyTransactional { wrapClientCert(it.single(CLIENT_CERT_TYPE)) }

    /** The settings of the kind of [change] with the id, changed in the fields [change] has set. */
    @Suppress("UNCHECKED_CAST")
    override fun <T : Settings> update(id: String, change: T): T = legacyTransactional { txn ->
        if (!security.canUpdate(XdPublicSettings.instance)) {
            // Whatever kind is being changed, the right checked is the update right on the public
            // settings entity.
            throw SecurityViolationException("Change of the settings is not permitted")
        }
        // The first branch matching the change's runtime type wins; a wrong id throws in checkId
        // before anything is written, the client-certificate branch writes only the header inline,
        // and the unchecked cast to T holds because each branch returns the same kind it was
        // given.
        when (change) {
            is PublicSettings -> XdPublicSettings.instance.also { checkId(it.uuid, id) }.also { updatePublic(it, change) }.let { wrapPublic(it) }
            is LicenseSettings -> licenseEntity().also { checkId(it.uuid, id) }.also { updateLicense(it, change) }.let { wrapLicense(it) }
            is SMTPSettings -> txn.single(SMTP_TYPE).also { checkId(it.uuid, id) }.also { updateSMTP(it, change) }.let { wrapSMTP(it) }
            is JabberSettings -> txn.single(JABBER_TYPE).also { checkId(it.uuid, id) }.also { updateJabber(it, change) }.let { wrapJabber(it) }
            is BackupSettings -> XdRoots.backupSettings.also { checkId(it.uuid, id) }.also { updateBackup(it, change) }.let { wrapBackup(it) }
            is ClientCertAuthSettings -> txn.single(CLIENT_CERT_TYPE).also { checkId(it.uuid, id) }
                    .also { e -> change.certificateHeader?.let { e.setProperty("certificateHeader", it) } }.let { wrapClientCert(it) }
            else -> throw DataWriteException("Unknown kind of settings: ${change.javaClass.name}")
        } as T
    }

    /** The API view of the settings entity of the model; null for a kind this DAO does not keep. */
    fun wrapEntity(xd: XdUUIDObject): Settings? = legacyTransactional {
        // Only the three typed kinds are wrapped; any other entity gives null, which
        // XdJetPassSettingsDAO turns into ItemNotFoundException.
        when (xd) {
            is XdPublicSettings -> wrapPublic(xd)
            is XdLicenseSettings -> wrapLicense(xd)
            is XdBackupSettings -> wrapBackup(xd)
            else -> null
        }
    }

    /**
     * Each kind has one record, so the id only confirms the caller means it: an id taken from the
     * mail settings sent with a PublicSettings change fails here.
     */
    private fun checkId(storedId: String, id: String) {
        if (storedId != id) throw ItemNotFoundException("There are no settings with id $id")
    }

    /** The licence settings of the service itself, made on the first read. */
    private fun licenseEntity(): XdLicenseSettings {
        // The licence record is the one whose service is the root service; when there is none it
        // is made with no name or key.
        val service = XdRoots.rootService
        return XdLicenseSettings.query(XdLicenseSettings::service eq service).firstOrNull()
                ?: XdLicenseSettings.new { this.service = service }
    }

    /**
     * Optional fields stay null when never stored, and the locale is wrapped only when present; a
     * property stored with another type would fail its cast.
     */
    private fun wrapPublic(xd: XdPublicSettings): PublicSettings = PublicSettingsImpl().apply {
        val e = xd.entity
        setId(xd.uuid)
        setEmailVerificationRequired(xd.emailVerificationRequired)
        e.string("locale")?.let { setLocale(LocaleImpl(it)) }
        setCompanyLogo(e.string("companyLogo"))
        setSystemMessage(e.string("systemMessage"))
        setLoginMessage(e.string("loginMessage"))
        setHubMottoHidden(e.getProperty("hubMottoHidden") as Boolean?)
        setInstallationType(e.string("installationType"))
    }

    /**
     * Only non-null fields of the change are written; the locale is stored by its name.
     */
    private fun updatePublic(xd: XdPublicSettings, change: PublicSettings) {
        val e = xd.entity
        change.isEmailVerificationRequired?.let { xd.emailVerificationRequired = it }
        change.locale?.name?.let { e.setProperty("locale", it) }
        change.companyLogo?.let { e.setProperty("companyLogo", it) }
        change.systemMessage?.let { e.setProperty("systemMessage", it) }
        change.loginMessage?.let { e.setProperty("loginMessage", it) }
        change.isHubMottoHidden?.let { e.setProperty("hubMottoHidden", it) }
        change.installationType?.let { e.setProperty("installationType", it) }
    }

    /**
     * Name and key are passed as stored, either possibly null.
     */
    private fun wrapLicense(xd: XdLicenseSettings): LicenseSettings = LicenseSettingsImpl(xd.licenseName, xd.license).apply { setId(xd.uuid) }

    /** Stores the licence name and key only if the licence library reads them; else [LicenseViolationException]. */
    private fun updateLicense(xd: XdLicenseSettings, change: LicenseSettings) {
        // A change with neither name nor key writes and validates nothing; with one of them the
        // other is taken from the stored record, so a new key alone is validated together with the
        // stored name.
        if (change.licenseName == null && change.licenseKey == null) return
        val name = change.licenseName ?: xd.licenseName
        val key = change.licenseKey ?: xd.license
        // Any exception while reading counts as an invalid licence and becomes a
        // LicenseViolationException on the licenseKey field, before anything is stored.
        try {
            LicenseReader().read(name, key)
        } catch (e: Exception) {
            throw LicenseViolationException("The license is not valid: ${e.message}", "licenseKey", e)
        }
        // Name and key are written together, only after the pair was read successfully.
        xd.licenseName = name
        xd.license = key
    }

    /**
     * A record that was never enabled reads as disabled; the port must be stored as an Int for the
     * cast to succeed.
     */
    private fun wrapSMTP(e: Entity): SMTPSettings = SMTPSettingsImpl().apply {
        setId(e.uuid)
        setEnabled(e.getProperty("enabled") as Boolean? ?: false)
        setHost(e.string("host"))
        setPort(e.getProperty("port") as Int?)
        setProtocol(e.string("protocol"))
        setLogin(e.string("login"))
        setPassword(e.string("password"))
        setFrom(e.string("from"))
    }

    /**
     * Only the fields the change sets are written; null keeps the stored property.
     */
    private fun updateSMTP(e: Entity, change: SMTPSettings) {
        change.isEnabled?.let { e.setProperty("enabled", it) }
        change.host?.let { e.setProperty("host", it) }
        change.port?.let { e.setProperty("port", it) }
        change.protocol?.let { e.setProperty("protocol", it) }
        change.login?.let { e.setProperty("login", it) }
        change.password?.let { e.setProperty("password", it) }
        change.from?.let { e.setProperty("from", it) }
    }

    /**
     * Same handling as the mail settings: absent enabled reads as false, and the port is cast to
     * Int.
     */
    private fun wrapJabber(e: Entity): JabberSettings = JabberSettingsImpl().apply {
        setId(e.uuid)
        setEnabled(e.getProperty("enabled") as Boolean? ?: false)
        setHost(e.string("host"))
        setPort(e.getProperty("port") as Int?)
        setServiceName(e.string("serviceName"))
        setLogin(e.string("login"))
        setPassword(e.string("password"))
        setSASLEnabled(e.getProperty("saslEnabled") as Boolean?)
    }

    /**
     * Only the fields the change sets are written, SASL included.
     */
    private fun updateJabber(e: Entity, change: JabberSettings) {
        change.isEnabled?.let { e.setProperty("enabled", it) }
        change.host?.let { e.setProperty("host", it) }
        change.port?.let { e.setProperty("port", it) }
        change.serviceName?.let { e.setProperty("serviceName", it) }
        change.login?.let { e.setProperty("login", it) }
        change.password?.let { e.setProperty("password", it) }
        change.isSASLEnabled?.let { e.setProperty("saslEnabled", it) }
    }

    /**
     * The folder and the resolved folder are both filled from the entity's location.
     */
    private fun wrapBackup(xd: XdBackupSettings): BackupSettings = BackupSettingsImpl().apply {
        val e = xd.entity
        setId(xd.uuid)
        setBackupFolder(xd.location)
        setResolvedBackupFolder(xd.location)
        setArchiveType(e.string("archiveType"))
        setNamePrefix(e.string("namePrefix"))
        setCronExpression(e.string("cronExpression"))
        setCountToKeep(e.getProperty("countToKeep") as Int?)
    }

    /**
     * Only the fields the change sets are written.
     */
    private fun updateBackup(xd: XdBackupSettings, change: BackupSettings) {
        val e = xd.entity
        change.backupFolder?.let { xd._backupFolder = it }
        change.archiveType?.let { e.setProperty("archiveType", it) }
        change.namePrefix?.let { e.setProperty("namePrefix", it) }
        change.cronExpression?.let { e.setProperty("cronExpression", it) }
        change.countToKeep?.let { e.setProperty("countToKeep", it) }
    }

    /**
     * The header is the only field; it is written inline in update.
     */
    private fun wrapClientCert(e: Entity): ClientCertAuthSettings = ClientCertAuthSettingsImpl().apply {
        setId(e.uuid)
        setClientCertHeader(e.string("certificateHeader"))
    }

    companion object {
        /**
         * Store type names of the untyped settings; renaming one leaves existing records
         * unreachable, and single would then make fresh empty ones.
         */
        const val SMTP_TYPE = "JPSMTPSettings"
        const val JABBER_TYPE = "JPJabberSettings"
        const val CLIENT_CERT_TYPE = "JPClientCertAuthSettings"
        /**
         * The property that holds the uuid of the untyped records, written by single and read by
         * uuid.
         */
        private const val UUID_PROPERTY = "uuid"

        /** The one entity of the type, made with a new id when there is none. */
        private fun TransientStoreSession.single(type: String): Entity =
                getAll(type).first ?: newEntity(type).also { it.setProperty(UUID_PROPERTY, UUID.randomUUID().toString()) }

        /**
         * The cast is to a non-null String, so an untyped record lacking the property throws;
         * records made by single always have it.
         */
        private val Entity.uuid: String get() = getProperty(UUID_PROPERTY) as String

        /**
         * An absent property gives null; a non-string value fails the cast.
         */
        private fun Entity.string(name: String): String? = getProperty(name) as String?
    }
}

/**
 * The settings entities of the model (public, licence and backup settings) for the service's own
 * code: read with [settingsDAO], changed with the low-level admin permission ([security]). Settings
 * exist once each: they are made with the store, not from an item.
 */
@Suppress("UNCHECKED_CAST")
class XdJetPassSettingsDAO(override val security: CreateGlobalSecurity<XdUUIDObject>, private val settingsDAO: XdSettingsDAO) :
        XdEntityDAO<Settings, XdUUIDObject>(XdSettings as XdUUIDObjectNaturalEntityType<XdUUIDObject>, security), JetPassSettingsDAO {

    /**
     * Only entities XdSettingsDAO can wrap are settings; any other entity gives
     * ItemNotFoundException.
     */
    override fun wrapEntity(xd: XdUUIDObject): Settings =
            settingsDAO.wrapEntity(xd) ?: throw ItemNotFoundException("${xd.presentation} are not settings of the service")

    /**
     * Settings records are never made from an item, so every call throws.
     */
    override fun createEntity(item: Settings): XdUUIDObject =
            throw DataWriteException("Settings exist once each; they are not made from an item")

    /**
     * Passes the entity's own uuid, so the id check in update holds when the item is of the same
     * kind; the permission check and dispatch happen there, and the wrapped result is dropped.
     */
    override fun updateEntity(xd: XdUUIDObject, item: Settings) {
        settingsDAO.update(xd.uuid, item)
    }
}

package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChild1
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdStringProp
import java.io.File

/** Settings of the service; each kind exists once. */
abstract class XdSettings(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdSettings>("JPSettings")
}

/** The end-user agreement users are asked to accept. */
class XdEndUserAgreement(entity: Entity) : XdUUIDObject(entity) {
    var settings: XdPublicSettings by xdParent(XdPublicSettings::endUserAgreement)

    var enabled: Boolean by xdBooleanProp()

    /** If set, REST requests of users who did not accept the agreement are refused. */
    var requiredForREST: Boolean by xdBooleanProp()

    var text: String? by xdStringProp()

    var majorVersion: Long by xdLongProp()

    var minorVersion: Long by xdLongProp()

    companion object : XdUUIDObjectNaturalEntityType<XdEndUserAgreement>("JPEndUserAgreement")
}

/** Settings of the service that anybody may read. */
class XdPublicSettings(entity: Entity) : XdSettings(entity) {
    /** If set, users must verify their e-mail address before they may use the services. */
    var emailVerificationRequired: Boolean by xdBooleanProp()

    val endUserAgreement: XdEndUserAgreement by xdChild1(XdEndUserAgreement::settings)

    companion object : XdUUIDObjectNaturalEntityType<XdPublicSettings>("JPPublicSettings") {
        val instance: XdPublicSettings by xdSingleton {
            XdEndUserAgreement.new { settings = this@xdSingleton }
        }

        /** Whether users must verify their e-mail address, read from [instance]. */
        val emailVerificationRequired: Boolean get() = instance.emailVerificationRequired

        override fun initEntityType() {
            instance
        }
    }
}

/** Settings of the service that only the service reads. */
class XdInternalSettings(entity: Entity) : XdSettings(entity) {
    /** How long a login session lasts, in seconds. */
    var sessionInterval: Int by xdIntProp()

    /** How long a remembered login lasts, in seconds. */
    var rememberMeInterval: Int by xdIntProp()

    /** The secret key of the reCAPTCHA site the registration and login forms use. */
    var captchaSecretKey: String? by xdStringProp()

    /** The public key of the reCAPTCHA site. */
    var captchaPublicKey: String? by xdStringProp()

    companion object : XdUUIDObjectNaturalEntityType<XdInternalSettings>("JPInternalSettings") {
        @get:JvmName("instanceValue")
        val instance: XdInternalSettings by xdSingleton {
            sessionInterval = DEFAULT_SESSION_INTERVAL
            rememberMeInterval = DEFAULT_REMEMBER_ME_INTERVAL
        }

        /** 12 hours. */
        const val DEFAULT_SESSION_INTERVAL = 12 * 60 * 60

        /** 14 days. */
        const val DEFAULT_REMEMBER_ME_INTERVAL = 14 * 24 * 60 * 60

        fun getInstance(): XdInternalSettings = instance

        override fun initEntityType() {
            instance
        }
    }
}

/** Where the service keeps its database backups. */
class XdBackupSettings(entity: Entity) : XdSettings(entity) {
    /** The folder backups are written to. */
    var location: String by xdRequiredStringProp(trimmed = true)

    /** The folder the administrator chose; null sets the default one. */
    var _backupFolder: String?
        get() = location
        set(value) {
            location = value?.takeIf { it.isNotBlank() } ?: defaultLocation
        }

    companion object : XdUUIDObjectNaturalEntityType<XdBackupSettings>("JPBackupSettings") {
        /** The default folder: "backups" in the home of the service. */
        val defaultLocation: String
            get() = File(System.getProperty("jetbrains.hub.home") ?: System.getProperty("user.home"), "backups").path

        fun get(): XdBackupSettings = XdRoots.backupSettings

        fun new(): XdBackupSettings = new { location = defaultLocation }
    }
}

/** Where the service reads files to import from. */
class XdImportSettings(entity: Entity) : XdSettings(entity) {
    /** The folder the administrator chose; null for the default. */
    var _importFolder: String? by xdStringProp(dbName = "importFolder")

    val location: String get() = _importFolder ?: defaultLocation

    companion object : XdUUIDObjectNaturalEntityType<XdImportSettings>("JPImportSettings") {
        val defaultLocation: String
            get() = File(System.getProperty("jetbrains.hub.home") ?: System.getProperty("user.home"), "import").path
    }
}

/**
 * The entities the service always has: the guest, the service itself, the global project and the
 * settings of backup and import. Made when the model is joined to the store.
 */
class XdRootsEntity(entity: Entity) : XdUUIDObject(entity) {
    var guest: XdGuestUser? by xdLink0_1(XdGuestUser, onTargetDelete = OnDeletePolicy.CLEAR)
    var rootService: XdRootService by xdLink1(XdRootService, onTargetDelete = OnDeletePolicy.FAIL)
    var globalProject: XdGlobalProject by xdLink1(XdGlobalProject, onTargetDelete = OnDeletePolicy.FAIL)
    var backupSettings: XdBackupSettings by xdLink1(XdBackupSettings, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.FAIL)
    var importSettings: XdImportSettings by xdLink1(XdImportSettings, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.FAIL)

    companion object : XdUUIDObjectNaturalEntityType<XdRootsEntity>("JPRoots") {
        val instance: XdRootsEntity by xdSingleton {
            guest = XdGuestUser.new()
            rootService = XdRootService.new { name = ROOT_SERVICE_NAME; applicationName = ROOT_SERVICE_NAME; trusted = true }
            globalProject = XdGlobalProject.new { init(GLOBAL_PROJECT_NAME, GLOBAL_PROJECT_KEY) }
            backupSettings = XdBackupSettings.new()
            importSettings = XdImportSettings.new()
        }

        const val ROOT_SERVICE_NAME = "Hub"
        const val GLOBAL_PROJECT_NAME = "Global"
        const val GLOBAL_PROJECT_KEY = "GLOBAL"

        override fun initEntityType() {
            instance
        }
    }
}

/** The entities the service always has, see [XdRootsEntity]. */
object XdRoots {
    /** The guest user; null if it was deleted. */
    val guest: XdGuestUser? get() = XdRootsEntity.instance.guest

    val rootService: XdRootService get() = XdRootsEntity.instance.rootService

    val globalProject: XdGlobalProject get() = XdRootsEntity.instance.globalProject

    val backupSettings: XdBackupSettings get() = XdRootsEntity.instance.backupSettings

    val importSettings: XdImportSettings get() = XdRootsEntity.instance.importSettings
}

/** The licence of a service, as the administrator entered it. */
class XdLicenseSettings(entity: Entity) : XdSettings(entity) {
    var service: XdService by xdLink1(XdService, onTargetDelete = OnDeletePolicy.CASCADE)

    var licenseName: String? by xdStringProp(trimmed = true)

    var license: String? by xdStringProp(trimmed = true)

    companion object : XdUUIDObjectNaturalEntityType<XdLicenseSettings>("JPLicenseSettings")
}

/** A trusted certificate (of the trust store). */
class XdCertificate(entity: Entity) : XdUUIDObject(entity) {
    var name: String by xdRequiredStringProp(trimmed = true)

    /** The certificate, PEM encoded. */
    var data: String by xdRequiredStringProp()

    override val presentation: String get() = name

    companion object : XdUUIDObjectNaturalEntityType<XdCertificate>("JPCertificate")
}

/** A widget a service offers for the dashboards, known by its key. */
class XdWidget(entity: Entity) : XdUUIDObject(entity) {
    var key: String by xdRequiredStringProp(trimmed = true)

    var name: String? by xdStringProp(trimmed = true)

    var service: XdService? by xdLink0_1(XdService, onTargetDelete = OnDeletePolicy.CASCADE)

    override val presentation: String get() = name ?: key

    companion object : XdUUIDObjectNaturalEntityType<XdWidget>("JPWidget")
}

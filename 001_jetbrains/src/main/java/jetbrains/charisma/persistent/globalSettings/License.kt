/*
 * Exposes the application's license state as a secured REST entity backed by the application
 * metadata record. Username, license text and the expiration-warning flag are stored on the
 * entity. The error, limitations and free-license values are computed on each read from the
 * license checker and limitation provider. Updates and reads are gated by admin permissions, and
 * hosted installations cannot change the license text.
 */
package jetbrains.charisma.persistent.globalSettings

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.charisma.main.CharismaLicenseChecker
import jetbrains.charisma.main.ConfigurationUtil
import jetbrains.charisma.main.Limitation
import jetbrains.charisma.persistent.ApplicationMetaDataImpl
import jetbrains.charisma.persistent.licenseLimitationProvider
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.simple
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.text
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.MpsDatabaseEntity
import kotlin.reflect.KProperty

class License : MpsDatabaseEntity(), Secured {
    /**
     * The store must be a TransientEntityStoreImpl for this cast to succeed; the cached
     * ApplicationMetaDataImpl instance is the persistent class that describes this entity.
     */
    override val mpsClass: ApplicationMetaDataImpl
        get() = (entity.store as TransientEntityStoreImpl).getCachedPersistentClassInstance(ApplicationMetaDataImpl::class.java) as ApplicationMetaDataImpl

    val setupComplete by boolean()
    var username by text()
    var license by text()

    // Stored inverted, as the "hideLicenseExpirationWarning" flag
    var enableExpirationWarning: Boolean by delegate {
        object : PropertyDelegate<License, Boolean>(simple()) {
            override fun getValue(thisRef: License, property: KProperty<*>): Boolean {
                // Only a stored true hides the warning, so an entity where the flag was never set
                // (null) reads as enabled.
                return (PrimitiveAssociationSemantics.get(thisRef.entity, "hideLicenseExpirationWarning", Boolean::class.java, null) as Boolean?) != true
            }

            override fun setValue(thisRef: License, property: KProperty<*>, value: Boolean) {
                // Writing true stores false in the hide flag, and writing false stores true.
                PrimitiveAssociationSemantics.set(thisRef.entity, "hideLicenseExpirationWarning", !value, Boolean::class.java)
            }
        }
    }

    /**
     * The value is never stored; each read asks the license checker for its current error, and the
     * empty setter silently discards any incoming value.
     */
    val error by nullableDelegate<_, String> {
        object : PropertyDelegate<License, String?>(simple()) {
            override fun getValue(thisRef: License, property: KProperty<*>): String? {
                return CharismaLicenseChecker.getLicenseError()
            }

            override fun setValue(thisRef: License, property: KProperty<*>, value: String?) {
            }
        }
    }

    val limitations: Collection<Limitation>
        get() = licenseLimitationProvider.limitations

    /**
     * The free license comes back as a pair; its first element is the username and its second is
     * the license text.
     */
    val freeUsername: String
        get() = CharismaLicenseChecker.getFreeLicense()._0()

    val freeLicense: String
        get() = CharismaLicenseChecker.getFreeLicense()._1()

    val isFreeLicenseUsed: Boolean
        get() {
            if (ConfigurationUtil.isYoutrackHosted()) {
                // On hosted installations, storing the free credentials is not checked; a user
                // count of exactly 10 counts as the free license, and 9 or 11 does not.
                return CharismaLicenseChecker.getUserCount() == 10
            } else {
                // `and` evaluates both comparisons, and both the username and the license text
                // must match the free pair.
                return (this.freeUsername == this.username) and (this.freeLicense == this.license)
            }
        }

    /**
     * On hosted installations incoming username and license are dropped, while the
     * expiration-warning toggle is copied in every case.
     */
    override fun updateFrom(that: Entity) {
        if (!ConfigurationUtil.isYoutrackHosted()) {
            apply(that, License::username)
            apply(that, License::license)
        }

        apply(that, License::enableExpirationWarning)
    }

    override fun canAccess(): Boolean {
        return loggedInUser.hasPermission(Permission.ADMIN_READ_APP)
    }

    override fun canUpdate(): Boolean {
        return loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP)
    }
}

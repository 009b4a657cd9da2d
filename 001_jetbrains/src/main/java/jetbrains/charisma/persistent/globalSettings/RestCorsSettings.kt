/*
 * Exposes the REST CORS settings as a singleton resource entity that keeps no state of its own.
 * Every read and write of allowAllOrigins and allowedOrigins goes straight through shared
 * companion delegates to restSettings. hubServiceOrigins is read-only from the same source.
 * updateFrom copies only the two writable properties, and the Secured checks require admin read or
 * update permission.
 */
package jetbrains.charisma.persistent.globalSettings

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.restSettings
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.simple
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.util.SingletonEntity
import kotlin.reflect.KProperty

open class RestCorsSettings : SingletonEntity(), Secured {

    companion object {
        /**
         * Lives in the companion, so all instances share one delegate that reads and writes
         * restSettings on every access rather than caching a value.
         */
        val allowAllOriginsDelegate = object : PropertyDelegate<RestCorsSettings, Boolean>(simple()) {
            override fun getValue(thisRef: RestCorsSettings, property: KProperty<*>): Boolean {
                return restSettings.isAllowAllOrigins()
            }

            override fun setValue(thisRef: RestCorsSettings, property: KProperty<*>, value: Boolean) {
                restSettings.setAllowAllOrigins(value)
            }
        }

        /**
         * Null passes through in both directions: a null from getAllowedOriginNames is returned as
         * is, and assigning null forwards null to setAllowedOrigins.
         */
        val allowedOriginsDelegate = object : PropertyDelegate<RestCorsSettings, Collection<String>?>(simple()) {
            override fun getValue(thisRef: RestCorsSettings, property: KProperty<*>): Collection<String>? {
                return restSettings.getAllowedOriginNames()
            }

            override fun setValue(thisRef: RestCorsSettings, property: KProperty<*>, value: Collection<String>?) {
                restSettings.setAllowedOrigins(value)
            }
        }
    }

    private val allowAllOriginsHolder = delegate { allowAllOriginsDelegate }

    /**
     * Declared with nullableDelegate because allowedOrigins may be null, unlike allowAllOrigins.
     */
    private val allowedOriginsHolder = nullableDelegate<_, Collection<String>> { allowedOriginsDelegate }

    /**
     * Has no setter, so updateFrom cannot copy it.
     */
    private val hubServiceOriginsHolder = readOnlyDelegate { restSettings.getTrustedHubServiceOrigins() }


    var allowAllOrigins: Boolean by allowAllOriginsHolder

    var allowedOrigins: Collection<String>? by allowedOriginsHolder

    val hubServiceOrigins: Set<String> by hubServiceOriginsHolder

    /**
     * Applies only the two writable properties from the incoming entity, leaving hubServiceOrigins
     * untouched.
     */
    override fun updateFrom(that: Entity) {
        apply(that, RestCorsSettings::allowAllOrigins)
        apply(that, RestCorsSettings::allowedOrigins)
    }

    /**
     * Reading requires ADMIN_READ_APP, while updating requires the stronger ADMIN_UPDATE_APP.
     */
    override fun canAccess(): Boolean {
        return loggedInUser.hasPermission(Permission.ADMIN_READ_APP)
    }

    override fun canUpdate(): Boolean {
        return loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP)
    }
}

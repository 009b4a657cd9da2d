/*
 * Stored defaults for a user custom field: an optional users bundle and any number of default
 * users.
 */
package jetbrains.charisma.customfields.complex.user

import jetbrains.charisma.customfields.persistence.XdCustomFieldDefaults
import jetbrains.charisma.customfields.persistence.fields.XdUsersBundle
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.persistent.XdUser

import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N

open class XdUserCustomFieldDefaults(entity: Entity) : XdCustomFieldDefaults(entity) {

    companion object : XdLegacyEntityType<UserCustomFieldDefaultsImpl, XdUserCustomFieldDefaults>() {
        /**
         * doInit runs before the caller's init block, so the caller's settings are applied after
         * the shared setup.
         */
        override fun new(init: XdUserCustomFieldDefaults.() -> Unit) = super.new({
            doInit(this)
            init()
        })
    }

    var bundle: XdUsersBundle? by xdLink0_1(XdUsersBundle)

    /**
     * If a default user is deleted, that link is cleared and the other defaults stay.
     */
    val defaultValues by xdLink0_N(XdUser, onTargetDelete = OnDeletePolicy.CLEAR)
}

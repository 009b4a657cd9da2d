/*
 * Stores a custom field prototype's settings for an empty value: whether null is allowed and the
 * text shown for it. New records start with null allowed, and clone builds a copy for a given
 * prototype.
 */
package jetbrains.charisma.customfields.persistence

import jetbrains.charisma.persistence.customfields.CustomFieldDefaultsImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.xdParent
import kotlinx.dnq.toXd

open class XdCustomFieldDefaults(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<CustomFieldDefaultsImpl, XdCustomFieldDefaults>() {
        /**
         * doInit runs before the caller's init block, so a canHaveNullValue set in init replaces
         * the default true.
         */
        override fun new(init: XdCustomFieldDefaults.() -> Unit): XdCustomFieldDefaults = super.new {
            doInit(this)
            init()
        }

        fun doInit(defaults: XdCustomFieldDefaults) {
            defaults.canHaveNullValue = true
        }
    }

    var nullValueText by xdStringProp()
    var canHaveNullValue by xdBooleanProp()
    var prototype by xdParent(XdCustomFieldPrototype::defaults)

    /**
     * Passes the target prototype's entity and this entity to mpsType.clone, then wraps the
     * returned entity as XdCustomFieldDefaults.
     */
    fun clone(field: XdCustomFieldPrototype): XdCustomFieldDefaults =
        mpsType
            .clone(field.entity, entity)
            .toXd()
}

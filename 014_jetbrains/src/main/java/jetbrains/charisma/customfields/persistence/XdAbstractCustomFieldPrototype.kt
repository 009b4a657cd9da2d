/*
 * Wraps a stored custom field prototype entity as a typed object with required string and integer
 * properties. Each computed member casts mpsType to AbstractCustomFieldPrototypeImpl and passes
 * this entity, so the legacy implementation works on the same record. Permissions are parsed again
 * from their stored names on every read. The companion finds a prototype by its id.
 */
package jetbrains.charisma.customfields.persistence

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.customfields.FieldValueRenderer
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.util.toXdEntity
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import kotlinx.dnq.xdRequiredIntProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

abstract class XdAbstractCustomFieldPrototype(entity: Entity) : XdEntity(entity) {
    var id by xdRequiredStringProp()
    var typeName by xdRequiredStringProp()
    var readPermissionName by xdRequiredStringProp()
    var writePermissionName by xdRequiredStringProp()

    var name by xdRequiredStringProp()
    var localizedName by xdStringProp()
    var ordinal by xdRequiredIntProp()

    val presentation: String get() = (mpsType as AbstractCustomFieldPrototypeImpl).getNamePresentation(entity)

    /**
     * Permission.valueOf throws IllegalArgumentException when the stored name matches no
     * Permission constant.
     */
    val readPermission: Permission get() = Permission.valueOf(readPermissionName)
    val writePermission: Permission get() = Permission.valueOf(writePermissionName)

    val type: CustomFieldType<*, *> get() = (mpsType as AbstractCustomFieldPrototypeImpl).getType(this.entity)

    fun getValueRenderer(nullValueText: String): FieldValueRenderer<*> =
        (mpsType as AbstractCustomFieldPrototypeImpl).getValueRenderer(nullValueText, this.entity)

    fun getSingleValueRenderer(nullValueText: String): FieldValueRenderer<*> =
        (mpsType as AbstractCustomFieldPrototypeImpl).getSingleValueRenderer(nullValueText, this.entity)

    fun getValues(issue: XdIssue): Iterable<Any> {
        // Each raw value returned for the issue and this prototype is mapped through toXdEntity
        // before it reaches the caller.
        return (mpsType as AbstractCustomFieldPrototypeImpl).getValues(issue.entity, this.entity).map { it.toXdEntity() }
    }

    companion object : XdLegacyEntityType<AbstractCustomFieldPrototypeImpl, XdAbstractCustomFieldPrototype>() {
        /**
         * Returns null when the legacy lookup finds no prototype with that id.
         */
        fun findPrototypeById(id: String): XdAbstractCustomFieldPrototype? =
            AbstractCustomFieldPrototypeImpl.findById(id)?.toXd<XdAbstractCustomFieldPrototype>()
    }
}

/*
 * Typed persistent wrapper for a custom field prototype: the companion creates and looks up
 * prototypes, while each instance exposes stored properties and forwards value, project-field,
 * privacy and type operations to mpsType along with the raw entity. Arguments that are Xd entities
 * are unwrapped with fromXdEntity before forwarding, and entity results are wrapped back with toXd
 * or toXdEntity, so callers only handle Xd types. Project fields link to the prototype through
 * instances, and each prototype owns exactly one defaults child.
 */
package jetbrains.charisma.customfields.persistence

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl
import jetbrains.charisma.persistence.customfields.customFieldTypesManager
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.FieldAlias
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.gaprest.db.util.fromXdEntity
import jetbrains.youtrack.gaprest.db.util.toXdEntity
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.toXd
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChild1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.size
import kotlinx.dnq.query.XdMutableQuery

class XdCustomFieldPrototype(entity: Entity) : XdAbstractCustomFieldPrototype(entity) {
    companion object : XdLegacyEntityType<CustomFieldPrototypeImpl, XdCustomFieldPrototype>() {
        // Creates a public, visible prototype with empty defaults, placed after all existing prototypes
        fun new(name: String, type: CustomFieldType<*, *>, init: XdCustomFieldPrototype.() -> Unit = {}): XdCustomFieldPrototype {
            return super.new {
                this.name = name
                typeName = customFieldTypesManager.getTypeName(type)
                isPrivate = false
                defaultVisibility = true
                updateId()
                // Ordinal is the count of prototypes that all() returns at this point, so a new
                // prototype sorts after the existing ones.
                ordinal = all().size()

                val emptyDefaults: Entity = type.createEmptyDefaults()
                this.defaults = emptyDefaults.toXd()
                // Runs last, so the caller's block can override any value set above, including
                // name, visibility and defaults.
                init()
            }
        }

        fun findPrototype(name: String): XdCustomFieldPrototype? {
            // Matches either the plain name or a localized name, and returns null when nothing
            // matches.
            return CustomFieldPrototypeImpl.findByNameOrLocalizedName(name)?.toXd()
        }

        fun findPrototypeById(id: String): XdCustomFieldPrototype? {
            return CustomFieldPrototypeImpl.findById(id)?.toXd()
        }
    }

    var aliases: String? by xdStringProp()
    var defaultVisibility: Boolean by xdBooleanProp()
    var autoAttached: Boolean by xdBooleanProp()
    /**
     * Deleting the prototype also deletes its project fields, while deleting a project field only
     * clears its link here.
     */
    val instances: XdMutableQuery<XdProjectCustomField> by xdLink0_N(XdProjectCustomField::prototype, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)
    var defaults: XdCustomFieldDefaults by xdChild1(XdCustomFieldDefaults::prototype)
    var jiraId: String? by xdStringProp()

    fun getValue(issue: XdIssue): Any? {
        return mpsType.getValue(issue.entity, entity)?.toXdEntity()
    }

    fun setValue(issue: XdIssue, value: Any?): Any {
        // A null value is forwarded as null, and any other value is first unwrapped to a raw
        // entity.
        return mpsType.setValue(issue.entity, value?.fromXdEntity(), entity)
    }

    fun setValues(issue: XdIssue, value: Iterable<Any>): Any {
        // Each element is unwrapped on its own, and an empty iterable forwards an empty list.
        return mpsType.setValues(issue.entity, value.map { it.fromXdEntity() }, entity)
    }

    val isMultivalue: Boolean get() {
        return mpsType.isMultivalue(entity)
    }

    fun getProjectCustomField(project: XdProject): XdProjectCustomField? {
        return mpsType.getProjectCustomField(project.entity, entity)?.toXd()
    }

    internal fun updateId() {
        mpsType.updateId(entity)
    }

    /**
     * Not stored as a plain property: both reading and writing go through mpsType.
     */
    var isPrivate: Boolean get() {
        return mpsType.isPrivate(entity)
    }
    set(value) {
        mpsType.setPrivate(value, entity)
    }

    fun addValue(issue: XdIssue, element: Any?) {
        mpsType.addValue(issue.entity, element?.fromXdEntity(), entity)
    }

    fun removeValue(issue: XdIssue, valueToRemove: Any?) {
        mpsType.removeValue(issue.entity, valueToRemove?.fromXdEntity(), entity)
    }

    /**
     * Returns a non-null field, whereas getProjectCustomField may return null.
     */
    fun findOrCreateProjectCustomField(project: XdProject): XdProjectCustomField {
        return mpsType.findOrCreateProjectCustomField(project.entity, entity).toXd()
    }

    fun deleteField() {
        // Goes through CustomFieldPrototypeImpl instead of mpsType.
        CustomFieldPrototypeImpl.clearValuesAndDelete(entity)
    }

    fun changeType(type: CustomFieldType<*, *>) {
        mpsType.changeType(type, entity)
    }

    fun getAliases(startOrdinal: Int): Iterable<FieldAlias> {
        return mpsType.getAliases(startOrdinal, entity)
    }
}

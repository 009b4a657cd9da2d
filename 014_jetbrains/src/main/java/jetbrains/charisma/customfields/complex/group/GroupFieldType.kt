/*
 * Base for group-valued custom field types. Values are user group entities, project-level fields
 * are group project custom fields, and string parsing goes through a group-specific alone field.
 * Subclasses must supply selectValues, and comparison orders groups by name.
 */
package jetbrains.charisma.customfields.complex.group

import jetbrains.charisma.customfields.complex.group.parser.ParserAloneGroupField
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdGroupProjectCustomField
import jetbrains.charisma.persistence.security.UserGroupImpl
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.charisma.smartadmin.rest.UserGroupRef
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.toXd

abstract class GroupFieldType<T : Any> : CustomFieldType<Entity, T>() {

    override fun isBundleType() = false

    override fun getValueType() = XdUserGroup.entityType

    override fun getProjectFieldType() = XdGroupProjectCustomField.entityType

    override fun createProjectCustomField(project: Entity, prototype: Entity): Entity {
        return GroupProjectCustomFieldImpl.constructor(project, prototype)
    }

    override fun createAloneCustomField(): IField = ParserAloneGroupField(this)

    /**
     * Always returns null, so no group value can be built from a plain string here.
     */
    override fun createValueFromString(value: String): T? {
        return null
    }

    /**
     * Wraps each value in a UserGroupRef; a value that is not an Entity makes the cast throw
     * ClassCastException.
     */
    override fun getBeanCreator(): _FunctionTypes._return_P1_E0<out Any, in Any>? {
        return _FunctionTypes._return_P1_E0<UserGroupRef, Any> { UserGroupRef(it as Entity) }
    }

    /**
     * Removes the issue association named by the prototype's id from the store metadata; when the
     * store has no model metadata, nothing happens.
     */
    override fun unregisterAssocation(prototype: Entity) {
        LegacyStoreContainer.getStore().modelMetaData?.removeAssociation(XdIssue.entityType, prototype.toXd<XdCustomFieldPrototype>().id)
    }

    abstract fun selectValues(issues: Iterable<Entity>, prototype: Entity): Iterable<Entity>

    override fun compare(val1: Any, val2: Any): Int {
        // groups without a name sort as the "All Users" group
        val name1 = (val1 as Entity).toXd<XdUserGroup>().name ?: UserGroupImpl.getAllUsersGroupNameInLocale()
        val name2 = (val2 as Entity).toXd<XdUserGroup>().name ?: UserGroupImpl.getAllUsersGroupNameInLocale()
        // Ignores case, so "admins" and "Admins" compare equal and the result is 0.
        return name1.compareTo(name2, true)
    }
}

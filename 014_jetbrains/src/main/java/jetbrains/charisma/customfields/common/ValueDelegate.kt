/*
 * Backs the single-value field's value property. Reads convert the owner's raw entity to the
 * owner's value class. Writes first ask the custom field type whether the value is allowed, then
 * render a command text for the issue and register it in the current GapContext, and only then
 * store the raw entity. The owner must have its project custom field, field and issue set, or
 * setValue fails with a NullPointerException.
 */
package jetbrains.charisma.customfields.common

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.persistent.GapContext
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.PropertyMetaData
import jetbrains.gap.resource.pojo.FieldException
import jetbrains.youtrack.api.customfields.DetalizationLevel
import jetbrains.youtrack.api.customfields.FieldValueRenderer
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.kt

import kotlin.reflect.KProperty

import kotlinx.dnq.toXd

internal class ValueDelegate(private val owner: DatabaseSingleValueIssueCustomField<*>, metaData: PropertyMetaData<DatabaseSingleValueIssueCustomField<*>, DatabaseEntity?>)
    : PropertyDelegate<DatabaseSingleValueIssueCustomField<*>, DatabaseEntity?>(metaData) {

    /**
     * Ignores thisRef and property and always reads from the owner passed to the constructor.
     */
    override fun getValue(thisRef: DatabaseSingleValueIssueCustomField<*>, property: KProperty<*>): DatabaseEntity? {
        return kt(owner.rawValue as Entity?, owner.valueClass.java)
    }

    override fun setValue(thisRef: DatabaseSingleValueIssueCustomField<*>, property: KProperty<*>, value: DatabaseEntity?) {
        val pcf = owner.projectCustomField!!
        val field = pcf.field!!
        val cft = field.customFieldType
        val issue = owner.issue!!

        // A rejected value raises a FieldException on "value" with a localized message, before any
        // command is registered or value stored.
        if (!cft.canSetValue(issue.entity, field.entity, value?.entity)) {
            throw FieldException("value", DatabaseSingleValueIssueCustomField::class.java, description = Localization.valueNotAllowed())
        }

        val prototype = (field.entity as Entity).toXd() as XdCustomFieldPrototype
        @Suppress("UNCHECKED_CAST")
        val valueRenderer = prototype.getValueRenderer(pcf.emptyFieldText ?: "") as FieldValueRenderer<Entity>
        // The command is the prototype name, a space, then the value rendered at COMMAND detail;
        // the renderer gets the field's empty text, or an empty string when none is set.
        val command = prototype.name + " " + valueRenderer.renderValue(value?.entity, DetalizationLevel.COMMAND)

        // The command is registered before rawValue is written, so a failure here leaves the
        // stored value unchanged.
        GapContext.value.addMoveCommand(issue.entity, command)
        owner.rawValue = value?.entity
    }

}

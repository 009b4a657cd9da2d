/*
 * Applies one or more values of a categorized custom field to each issue it executes on.
 * XdBaseCustomFieldValue.create adds values through addValue, and they are kept in a set, so
 * duplicates collapse. A null or add command type adds the values. Any other type removes them
 * from multivalue fields or clears single-value fields. The presentation methods build HTML text
 * that names the field and the values.
 */
package jetbrains.charisma.customfields.parser

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.complex.common.parser.CategorizedCustomField
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.webr.runtime.templateComponent.LogicException
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import webr.framework.function.HtmlStringUtil

open class XdComplexCommandExecutor<T : XdEntity>(field: CategorizedCustomField, commandType: PredefinedCommandType?, value: T, filterCreator: BaseFieldValue<T>) : ICommandExecutor {
    var commandType: PredefinedCommandType? = commandType
        protected set
    /**
     * A HashSet, so the order used by firstOrNull and getDebugDescription is unspecified. A
     * single-value field only ever holds the one value given here, because addValue is called only
     * for multivalue fields.
     */
    protected var values: MutableSet<T> = hashSetOf(value)
    protected var categorizedField: CategorizedCustomField = field
    protected var filterCreator: BaseFieldValue<T> = filterCreator

    override fun getField(): IField {
        return categorizedField
    }

    fun addValue(value: T) {
        values.add(value)
    }

    override fun execute(issue: Entity) {
        val xdIssue = issue.toXd<XdIssue>()
        val fieldPrototype = categorizedField.prototype
        // Null when the issue's project lacks this field, which leads to the LogicException below.
        val pcf = fieldPrototype.getProjectCustomField(xdIssue.project)

        if (pcf != null) {
            pcf.assertCanBeEdited()
            if (categorizedField.isMultivalue) {
                // For example, with the issue holding [a, b], a remove of {b} writes [a], because
                // removeAll drops every occurrence.
                var valuesList = fieldPrototype.getValues(xdIssue).toMutableList()
                if (isAdd) {
                    valuesList.addAll(values)
                } else {
                    valuesList.removeAll(values)
                }
                fieldPrototype.setValues(xdIssue, valuesList)
            } else {
                // Any type other than add, such as remove, writes null and so clears the field.
                val value = if (isAdd) values.firstOrNull() else null
                fieldPrototype.setValue(xdIssue, value)
            }
            return
        }
        throw LogicException(Localization.noFieldInProject(fieldPrototype.name, xdIssue.project))
    }

    override fun getPresentation(): String {
        // Remove on a multivalue field lists the removed value names. On a single-value field it
        // only says the field is cleared.
        if (PredefinedCommandType.remove == commandType) {
            return if (categorizedField.isMultivalue)
                Localization.removeFieldCommandDescription(categorizedField.presentation, debugDescription)
            else
                Localization.clearFieldCommandDescription(categorizedField.presentation)
        }
        // Joins the capitalized action, the field presentation and the value names through the
        // companion helper.
        return getPresentation(actionPresentation.capitalize(), categorizedField.presentation, debugDescription)
    }

    /**
     * Multivalue fields show the command type's localized name, with add when the type is null.
     * Single-value fields always show the set wording.
     */
    private val actionPresentation: String
        get() {
            if (categorizedField.isMultivalue) {
                if (commandType == null) {
                    return PredefinedCommandType.add.getName(localizer.locale)
                } else {
                    return commandType!!.getName(localizer.locale)
                }
            } else {
                return Localization.setValuePresentation()
            }
        }

    override fun getDebugDescription(): String {
        // Value names joined by single spaces, in set order.
        return values.joinToString(" ", transform = { filterCreator.getName(it) })
    }

    open override fun isTailCommand(): Boolean {

        return false
    }

    /**
     * Treats a missing command type as add, matching the default in actionPresentation.
     */
    protected val isAdd: Boolean
        get() = commandType == null || commandType == PredefinedCommandType.add

    companion object {

        fun getPresentation(action: String, field: String, name: String): String {
            // Only the name goes through HtmlStringUtil.html before being wrapped in a bold span.
            // The action and field are joined before it with single spaces.
            return action + " " + field + " <span class=\"bold\">" + HtmlStringUtil.html(name) + "</span>"
        }
    }
}

/*
 * Applies a parsed project-version command to an issue's version custom field and renders a
 * description of it. For a multi-value field, execute reads the issue's current versions as a set
 * and combines them with the command's values: it replaces them, adds to them, or removes from
 * them. A single-value field is either given the first command value or cleared. getPresentation
 * chooses its action word with the same set and multi-value tests, so the displayed text follows
 * the branch that execute takes.
 */
package jetbrains.charisma.customfields.complex.version.parser

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.complex.common.parser.CategorizedCustomField
import jetbrains.charisma.customfields.complex.version.multiVersionFieldType
import jetbrains.charisma.customfields.parser.XdBaseCustomFieldValue
import jetbrains.charisma.customfields.parser.XdComplexCommandExecutor
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.toXd
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.toSet
import jetbrains.exodus.entitystore.Entity

class ProjectVersionCommandExecutor(field: CategorizedCustomField,
                                    commandType: PredefinedCommandType?,
                                    value: XdProjectVersion,
                                    filterCreator: XdBaseCustomFieldValue<XdProjectVersion>) : XdComplexCommandExecutor<XdProjectVersion>(field, commandType, value, filterCreator) {
    /**
     * True only when the command has no explicit type and carries at most one value. For example,
     * an untyped command naming one version replaces the current versions instead of merging with
     * them.
     */
    private val isSet: Boolean
        get() = commandType == null && values.size <= 1

    override fun execute(issue: Entity) {
        val prototype = categorizedField.prototype
        if (field.isMultivalue) {
            // The stored versions are read through the multi-version field type and collected into
            // a set, so the later plus and minus work on distinct versions.
            val currentValues = multiVersionFieldType.getValue(issue, prototype.entity).asQuery(XdProjectVersion).toSet()
            val newValues = when {
                isSet -> values
                // Adding unions the command values with the current ones, and any other typed
                // command removes them. For example, current {1.0, 2.0} minus {2.0} leaves {1.0}.
                isAdd -> values.plus(currentValues)
                else -> currentValues.minus(values)
            }
            prototype.setValues(issue.toXd<XdIssue>(), newValues)
        } else {
            // A single-value field keeps at most one version: adding takes the first command
            // value, if there is one, and any other case clears the field to null.
            prototype.setValue(issue.toXd<XdIssue>(), if (isAdd) values.firstOrNull() else null)
        }
    }

    override fun getPresentation(): String {
        val command = commandType
        val action = when {
            // Single-value fields and set commands show the localized set wording. An untyped
            // multi-value command is shown as an add.
            !field.isMultivalue || isSet -> Localization.setValuePresentation()
            command == null -> PredefinedCommandType.add.getName(localizer.serverLocale)
            else -> command.getName(localizer.serverLocale)
        }
        return XdComplexCommandExecutor.getPresentation(
                action.capitalize(),
                field.presentation,
                debugDescription
        )
    }
}

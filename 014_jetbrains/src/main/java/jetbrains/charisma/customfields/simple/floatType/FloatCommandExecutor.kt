/*
 * Command that writes one fixed Float into a categorized custom field on each issue it runs on.
 * Its presentation shows the value through FloatFieldType.formatter inside a bold span, while the
 * debug text uses the plain toString form.
 */
package jetbrains.charisma.customfields.simple.floatType

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.complex.common.parser.CategorizedCustomField
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.toXd

class FloatCommandExecutor(val categorizedField: CategorizedCustomField, val value: Float) : ICommandExecutor {
    override fun getDebugDescription() = value.toString()
    override fun getPresentation(): String = Localization.setValueCommandDescription(categorizedField.presentation, "<span class=\"bold\">" + FloatFieldType.formatter.format(value) + "</span>")
    override fun getField(): IField = categorizedField
    override fun execute(issue: Entity) {
        categorizedField.prototype.setValue(issue.toXd<XdIssue>(), value)
    }
    override fun isTailCommand(): Boolean = false
}

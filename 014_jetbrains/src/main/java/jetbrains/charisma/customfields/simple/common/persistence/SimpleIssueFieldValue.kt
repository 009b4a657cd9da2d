/*
 * Turns a parsed field value into a command that sets that value on issues. canCreateExecutor
 * decides whether the command is offered in the current parsing context. create builds an executor
 * that captures the value and writes it to each issue it runs on, through the field prototype.
 */
package jetbrains.charisma.customfields.simple.common.persistence

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.complex.common.parser.CategorizedCustomField
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.ICommandExecutorFactory
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.commands.ICommandParserPredicate
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.toXd
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.mapDistinct

abstract class SimpleIssueFieldValue<V : Any?>(value: V, name: String, description: String, matchingStart: Int) : BaseFieldValue<V>(value, name, description, matchingStart), ICommandExecutorFactory {
    final override fun canCreateExecutor(predicate: ICommandParserPredicate): Boolean {
        val category = predicate.getField()
        if (category !is CategorizedCustomField) {
            return false
        }
        val ctx = predicate.context
        val fieldPrototype = category.prototype
        // This collects every project that has this field attached. If any selected project falls
        // outside that set, the command is refused: for example, with projects A and B selected
        // and the field only in A.
        val valueUsedInProjects = fieldPrototype.instances.mapDistinct(XdProjectCustomField::project)
        val selectedProjects = ctx.selectedProjects.asQuery(XdProject)
        if (!selectedProjects.exclude(valueUsedInProjects).isEmpty()) {
            return false
        }
        // The last check is that the user may perform the field's write operation on the selected
        // issues.
        return ctx.isSelectedIssuesAccessible(fieldPrototype.writePermission.operation)
    }

    override fun create(commandList: ICommandList, commandType: PredefinedCommandType?, category: IField?, ctx: IContext): ICommandExecutor? {
        if (category == null) {
            return null
        }
        // The cast is unchecked, so a field of another kind throws here, whereas canCreateExecutor
        // returns false for it.
        val cf = category as CategorizedCustomField
        // The value is read once and captured, so every execute call sets this same value.
        val value = fieldValue
        return object : ICommandExecutor {
            override fun getPresentation(): String = Localization.setValueCommandDescription.invoke(cf.getPresentation(), StringBuilder().append("<span class=\"bold\">").append(name).append("</span>").toString()) as String

            override fun isTailCommand(): Boolean = false

            override fun getField(): IField? = null

            override fun getDebugDescription(): String = getName()

            override fun execute(issue: Entity) {
                val prototype = cf.prototype
                // This throws if the issue's project has no such field. Otherwise, edit rights are
                // asserted before the value is written.
                val projectCustomField = prototype.getProjectCustomField(issue.toXd<XdIssue>().project)!!
                projectCustomField.assertCanBeEdited()
                prototype.setValue(issue.toXd<XdIssue>(), value)
            }
        }
    }
}

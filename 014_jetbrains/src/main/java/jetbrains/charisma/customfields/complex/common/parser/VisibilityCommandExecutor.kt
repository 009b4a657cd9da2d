/*
 * Base class for commands that change an issue's visibility field. execute runs doExecute only
 * when the issue allows UPDATE, otherwise it throws SecurityException. The presentation wording is
 * picked from the command type and from the other executors in the same command list.
 */
package jetbrains.charisma.customfields.complex.common.parser

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.parser.XdComplexCommandExecutor
import jetbrains.charisma.keyword.predefinedFieldVisibleTo
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.toXd

abstract class VisibilityCommandExecutor(protected var commandType: PredefinedCommandType?, protected var commndList: ICommandList) : ICommandExecutor {
    protected val isAdd: Boolean
        get() {
            if (PredefinedCommandType.add == commandType) {
                return true
            }
            // Without an explicit type, the command adds when another executor in the list targets the same field
            val executors = commndList.commands.map { it.commandExecutor }
            // Excludes null executors and this one, and compares by field, so a second visibility
            // executor in the list counts here.
            val otherExecutors = executors.filter { it != null && it != this && it.field == getField() }
            // An explicit remove or set type never counts as add, even when other executors target
            // this field.
            return otherExecutors.isNotEmpty() && commandType == null
        }

    protected val isRemove: Boolean
        get() = PredefinedCommandType.remove == commandType

    override fun getField(): IField = predefinedFieldVisibleTo

    override fun isTailCommand(): Boolean = false

    protected abstract fun doExecute(issue: Entity)

    override fun execute(issue: Entity) {
        // The access check comes first, so subclasses may assume UPDATE permission when doExecute
        // is called.
        if (issue.toXd<XdIssue>().isAccessible(Operation.UPDATE)) {
            doExecute(issue)
        } else {
            throw SecurityException(Localization.noPermissionToUpdateVisibility())
        }
    }

    override fun getPresentation(): String {
            // isRemove is tested before isAdd. An untyped command with no sibling executors is
            // presented as set.
            val action = when {
                isRemove -> Localization.removeValuePresentation()
                isAdd -> Localization.addValuePresentation()
                else -> Localization.setValuePresentation()
            }
            return XdComplexCommandExecutor.getPresentation(action, getField().presentation, debugDescription)
    }
}

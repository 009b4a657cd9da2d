/*
 * Applies a visibility command for the one user given at construction to an issue's permitted
 * users. The base class's add and remove flags select adding or removing that user. Any other
 * command replaces the visibility so that only this user is permitted.
 */
package jetbrains.charisma.customfields.complex.user.parser

import jetbrains.charisma.customfields.complex.common.parser.VisibilityCommandExecutor
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser

import kotlinx.dnq.toXd

class VisibilityUserCommandExecutor(
        private val visibilityUser: XdUser,
        commandType: PredefinedCommandType?,
        commandList: ICommandList
) : VisibilityCommandExecutor(commandType, commandList) {

    override fun getDebugDescription(): kotlin.String? {
        return visibilityUser.login
    }

    override fun doExecute(issue: Entity) {
        val xdIssue = issue.toXd<XdIssue>()
        if (isAdd) {
            xdIssue.permittedUser.add(visibilityUser)
        } else if (isRemove) {
            xdIssue.permittedUser.remove(visibilityUser)
        } else {
            // Both lists are cleared before the add, so the issue ends with exactly this user and
            // no groups.
            xdIssue.permittedUser.clear()
            xdIssue.permittedGroup.clear()
            xdIssue.permittedUser.add(visibilityUser)
        }
    }
}

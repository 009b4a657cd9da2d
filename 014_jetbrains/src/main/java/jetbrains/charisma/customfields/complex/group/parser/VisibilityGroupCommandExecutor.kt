/*
 * Applies a visibility command to one issue by editing its permitted groups and users. When a
 * group is given, add appends it, remove drops it, and any other command type makes it the only
 * permitted group and clears permitted users. When no group is given, only add has an effect,
 * clearing both lists; remove and other types leave the issue unchanged.
 */
package jetbrains.charisma.customfields.complex.group.parser

import jetbrains.charisma.customfields.complex.common.parser.VisibilityCommandExecutor
import jetbrains.charisma.persistence.security.UserGroupImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.toXd

class VisibilityGroupCommandExecutor(
    private val visibilityGroup: XdUserGroup?,
    commandType: PredefinedCommandType?,
    commandList: ICommandList
) : VisibilityCommandExecutor(commandType, commandList) {

    /**
     * A null group is described by the localized name of the all-users group.
     */
    override fun getDebugDescription(): String? =
        visibilityGroup?.name ?: UserGroupImpl.getAllUsersGroupNameInLocale()

    override fun doExecute(issue: Entity) {
        val xdIssue = issue.toXd<XdIssue>()
        visibilityGroup?.let {
            when {
                isAdd -> xdIssue.permittedGroup.add(it)
                isRemove -> xdIssue.permittedGroup.remove(it)
                else -> {
                    xdIssue.apply {
                        permittedGroup.clear()
                        permittedGroup.add(it)
                        permittedUser.clear()
                    }
                }
            }
        } ?: run {
            // Here a null group stands for all users, so adding it clears both restriction lists.
            if (isAdd) {
                xdIssue.apply {
                    permittedGroup.clear()
                    permittedUser.clear()
                }
            }
        }
    }
}

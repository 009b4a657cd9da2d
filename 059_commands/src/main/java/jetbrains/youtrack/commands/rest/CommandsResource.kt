/*
 * Parses a command text against the issues named in the request and executes it, optionally adding
 * a comment visible only to chosen groups or users. The request body is adapted to a CommandList
 * and parsed into an ICommandList. Any parse errors reject the request before anything runs.
 * Execution happens either as the caller or, when runAs is given, as another user after an
 * UPDATE_PROJECT check on every selected issue. A silent flag wraps execution in an event marker,
 * and the same CommandList is filled with the outcome and returned.
 */
package jetbrains.youtrack.commands.rest

import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.charisma.persistent.asIssue
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.UserGroup
import jetbrains.charisma.persistent.security.contextOf
import jetbrains.charisma.persistent.silentApplyEventMarker
import jetbrains.charisma.rest.RestUtil
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.dnq.lang.asPersistentClass
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.gap.resource.pojo.POJO
import jetbrains.gap.resource.pojo.adapt
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.commands.facade.CommandUtil
import jetbrains.youtrack.commands.impl.AddCommentCommandExecutor
import jetbrains.youtrack.commands.impl.CommentCell
import jetbrains.youtrack.commands.impl.OneCellCommand
import jetbrains.youtrack.commands.impl.RecentCommandsCache
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.exception.LocalizedNotFoundException
import jetbrains.youtrack.gaprest.exception.require

import javax.ws.rs.BadRequestException
import javax.ws.rs.ForbiddenException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces

@Produces("application/json")
@Path("commands")
class CommandsResource : Resource<CommandList> {
    @POST
    @Produces("application/json")
    fun applyCommand(entity: Entity): Entity {
        val command: CommandList = (entity as POJO).adapt(CommandList::class.java)
        val context: Context = command.contextOf(CommandList::issues)
        command.require(CommandList::query)
        // The context built from the request's issues supplies the selected issues for both
        // parsing and execution; query is required first, so parsing never receives a missing
        // text.
        val commandList: ICommandList = CommandUtil.parse(command.query, context)
        var permittedGroups: List<UserGroup>? = null
        var permittedUsers: List<User>? = null
        // An explicit visibility object takes precedence, and permittedGroup is read only when
        // visibility is absent; a visibility that is not a CommandLimitedVisibility leaves both
        // lists null.
        if (command.provides(CommandList::visibility)) {
            val visibility = command.visibility
            if (visibility is CommandLimitedVisibility) {
                if (visibility.provides(CommandLimitedVisibility::permittedGroups)) {
                    permittedGroups = visibility.permittedGroups.toList()
                }
                if (visibility.provides(CommandLimitedVisibility::permittedUsers)) {
                    permittedUsers = visibility.permittedUsers.toList()
                }
            }
        } else if (command.provides(CommandList::permittedGroup) && command.permittedGroup != null) {
            permittedGroups = listOf<UserGroup>(command.permittedGroup!!)
        }
        // Null here means no restriction was supplied, which differs from an empty list; each
        // given group or user is resolved to its store entity for the comment and the
        // recent-commands record.
        val groupEntities: List<jetbrains.exodus.entitystore.Entity>? =
                if (permittedGroups != null) permittedGroups.map { UserGroup.findSecured(it).entity } else null
        val userEntities: List<jetbrains.exodus.entitystore.Entity>? =
                if (permittedUsers != null) permittedUsers.map { User.find(it).entity } else null
        // A comment of only whitespace is ignored, e.g. "  " trims to empty, and no comment is
        // attached when the command deletes the issue.
        if (!command.comment?.trim().isNullOrEmpty() && !commandList.hasDeleteIssueCommand()) {
            val commentacc: AddCommentCommandExecutor =
                    AddCommentCommandExecutor(command.comment, groupEntities, userEntities)
            if (command.provides(CommandList::usesMarkdown)) {
                commentacc.setUsesMarkdown(command.usesMarkdown)
            }
            commandList.addCommand(OneCellCommand(commandList, CommentCell(), commentacc))
        }
        // Each error command's text is converted with the HTML utility, and the results are joined
        // with newlines and trimmed into one message.
        if (commandList.hasErrors()) {
            throw BadRequestException(commandList.getCommands().filter({ it.isError })
                    .map({ BaseHtmlStringUtil.html(it.getText()) })
                    .fold(StringBuilder()) { sb, el -> sb.append(el).append("\n") }
                    .toString()
                    .trim()
            )
        }
        // The marker is added only when silent is both provided and true, and the finally block
        // below removes it under the same condition, keeping add and remove paired.
        val quietly = command.provides(CommandList::silent) && command.silent
        if (quietly) {
            silentApplyEventMarker.add()
        }
        try {
            if (command.provides(CommandList::runAs)) {
                // A single selected issue whose project the logged-in user cannot update rejects
                // the whole request before the runAs user is even looked up.
                for (issue in context.getSelectedIssues()) {
                    val user = loggedInUser.asPersistentClass() as UserImpl
                    if (!user.hasPermission(Permission.UPDATE_PROJECT, issue.getLink("project"), loggedInUser)) {
                        throw ForbiddenException(RestUtil.createSecurityErrorMessage(Permission.UPDATE_PROJECT))
                    }
                }
                // An unknown runAs value ends the request with a not-found error carrying that
                // value.
                val runAsUser: jetbrains.exodus.entitystore.Entity = UserImpl.findUser(command.runAs) ?: throw LocalizedNotFoundException(
                        "CommandRestService.unknown_user",
                        command.runAs.toString()
                )
                try {
                    // The temporary principal covers only execution, flushing and recording; the
                    // inner finally unsets it even when execute throws.
                    principalManager.setTemporaryServerPrincipal(runAsUser)
                    commandList.execute()
                    flush()
                    // The recent command is recorded under the logged-in user, not the runAs user.
                    RecentCommandsCache.get(loggedInUser).commandExecuted(
                            loggedInUser,
                            commandList.getText(),
                            command.comment,
                            groupEntities,
                            userEntities
                    )
                } finally {
                    principalManager.unsetTemporaryServerPrincipal()
                }
            } else {
                commandList.execute()
                flush()
                RecentCommandsCache.get(loggedInUser).commandExecuted(
                        loggedInUser,
                        commandList.getText(),
                        command.comment,
                        groupEntities,
                        userEntities
                )
            }
        } finally {
            if (quietly) {
                silentApplyEventMarker.remove()
            }
        }
        // The response reports the issues the context selected, paired with the executed command
        // list.
        command.issues = context.getSelectedIssues().map({ it.asIssue })
        command.fill(commandList, null)
        return command
    }
}

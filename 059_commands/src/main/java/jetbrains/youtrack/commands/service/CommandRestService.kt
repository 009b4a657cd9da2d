/*
 * Supports REST command handling by turning command quick fixes into parsed summaries and by
 * wrapping command execution. The silent and runAs wrappers change shared state before running the
 * block: silent sets the silent apply marker, and runAs sets a temporary server principal. Both
 * undo that change in finally, even when the block throws.
 */
package jetbrains.youtrack.commands.service

import javax.ws.rs.ForbiddenException
import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.silentApplyEventMarker
import jetbrains.charisma.rest.RestUtil
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.dnq.lang.asPersistentClass
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.commands.CommandQuickFix
import jetbrains.youtrack.commands.rest.CommandList
import jetbrains.youtrack.commands.rest.ParsedCommandQuickFix
import jetbrains.youtrack.commands.rest.QuickFixSummary
import jetbrains.youtrack.commands.rest.principalManager
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.exception.LocalizedNotFoundException

class CommandRestService {

    fun toQuickFixes(fixes: Collection<CommandQuickFix>?): List<ParsedCommandQuickFix<*>> {
        // Each summary takes its bundle from the Entity under the fix context's "bundle" key and
        // valueToAdd from the fix params, empty if absent; a null input yields an empty list.
        return fixes?.map { fix -> ParsedCommandQuickFix<QuickFixSummary>(fix).also { parsed ->
            parsed.summary = QuickFixSummary((fix.context["bundle"] as Entity))
            parsed.summary!!.valueToAdd = fix.params["valueToAdd"] ?: ""
        } } ?: listOf()
    }

    inline fun silent(silentFlag: Boolean, block: () -> Unit) {
        // Adding and removing both depend on the flag, so the marker is only removed when this
        // call added it.
        if (silentFlag) silentApplyEventMarker.add()
        try {
            block()
        } finally {
            if (silentFlag) silentApplyEventMarker.remove()
        }
    }

    // Runs the block on behalf of command.runAs, if given, after checking that the logged-in user may update the projects of all selected issues
    inline fun runAs(command: CommandList, context: Context, block: () -> Unit) {
        if (command.provides(CommandList::runAs)) {
            context.selectedIssues.forEach {
                val user = asPersistentClass(loggedInUser) as UserImpl
                // This check runs for every selected issue's project, and any single failure
                // aborts before the user is switched.
                if (!user.hasPermission(Permission.UPDATE_PROJECT, it.getLink("project"), loggedInUser)) {
                    throw ForbiddenException(RestUtil.createSecurityErrorMessage(Permission.UPDATE_PROJECT))
                }
            }

            // An unknown runAs user throws not found, and this happens only after the permission
            // checks have passed.
            val asUser = UserImpl.findUser(command.runAs) ?: throw LocalizedNotFoundException("CommandRestService.unknown_user", command.runAs.toString())
            try {
                principalManager.setTemporaryServerPrincipal(asUser)
                block()
            } finally {
                principalManager.unsetTemporaryServerPrincipal()
            }
        } else {
            block()
        }
    }
}

/*
 * Presents an ICommand as a read-only REST entity whose properties are read from command on
 * access; description, error and delete are null when command is null.
 */
package jetbrains.youtrack.commands.rest

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.api.commands.ICommand
import jetbrains.youtrack.gaprest.util.SingletonEntity

open class ParsedCommand(
        @JsonIgnore val command: ICommand? = null
) : SingletonEntity() {

    open val description by readOnlyDelegate { command?.htmlText }
    open val error by readOnlyDelegate { command?.isError }
    open val delete by readOnlyDelegate { command?.isDelete }

    /**
     * Conversion into ParsedCommandQuickFix objects is left to commandRestService, which receives
     * null when command is null.
     */
    open val quickFixes: List<ParsedCommandQuickFix<*>> by readOnlyDelegate {
        commandRestService.toQuickFixes(command?.quickFixes)
    }
}

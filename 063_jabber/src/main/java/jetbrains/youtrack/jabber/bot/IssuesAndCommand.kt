/*
 * Holds the result of parsing a bot message: either the matched issues with a command, or an error
 * message with no issues. isError depends only on whether errorMessage is set.
 */
package jetbrains.youtrack.jabber.bot

import jetbrains.exodus.entitystore.Entity

class IssuesAndCommand {
    constructor(issues: Sequence<Entity>, command: String) {
        // The sequence is turned into a list, so later reads do not run it again.
        this.issues = issues.toList()
        this.command = command
    }


    constructor(errorMessage: String) {
        this.errorMessage = errorMessage
        this.issues = emptyList<Entity>()
    }

    val issues : Collection<Entity>
    val issuesAsIterable: Iterable<Entity> get() = issues

    var command: String? = null
        private set

    val isError get() = errorMessage != null

    var errorMessage: String? = null
        private set

    var additionalMessage: String? = null

    val isEmpty get() = issues.isEmpty()
}

/*
 * Makes an existing issue satisfy a search query by editing the issue itself. The query is parsed
 * against the context folders. If the issue already matches, or the query has parse errors,
 * nothing is changed. Otherwise each request part from the parsed tree is applied in turn through
 * a MakeSatisfyQueryRequestExecutor. Matching is re-checked after every part, and the method stops
 * at the first part that succeeds. A warning is logged if none does.
 */
package jetbrains.youtrack.search.parser

import jetbrains.charisma.main.isEmpty
import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.persistent.parser
import jetbrains.charisma.smartui.parser.search.IssueQuerySatisfier
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.toXd
import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory
import org.springframework.stereotype.Component

@Component("issueQuerySatisfier")
class IssueQuerySatisfierImpl : IssueQuerySatisfier {
    override fun makeIssueSatisfyQuery(issue: Entity, query: String, contextFolders: Iterable<Entity>) {
        var context: IContext = Context()
        val parseResult = (parser as ParserImpl).parse(contextFolders, query, context)
        val currentUserEntity = currentUser.get()
        // Checked before any edit, so an issue that already satisfies the query is left untouched.
        if (parseResult.matchesIssue(issue, context, currentUserEntity)) {
            return
        }
        // A query that does not parse cleanly is never applied.
        if (!parseResult.getParseErrors(context, currentUserEntity).isEmpty()) {
            return
        }

        val req = parseResult.getAST()
        val xdIssue = issue.toXd<XdIssue>()

        for (searchRequestPart in AstUtil.getSearchRequestPartWithoutDifferentProject(req, xdIssue.project.entity)) {
            // A fresh context is used for each part, so state from a part that failed is not
            // reused when the match is checked again.
            context = Context()
            MakeSatisfyQueryRequestExecutor(xdIssue).filter(searchRequestPart, context, currentUserEntity)
            if (parseResult.matchesIssue(issue, context, currentUserEntity)) {
                return
            }
        }
        if (log.isWarnEnabled) {
            log.warn("Failed to make issue satisfy query {$query}")
        }
    }

    companion object {

        private var log: Log = LogFactory.getLog(IssueQuerySatisfierImpl::class.java)
    }

}

/*
 * Gathers the issues matched by a parsed search query, optionally sorted and optionally filtered
 * by permissions. The methods me, sort and secure only record options and return the same builder.
 * They must therefore be called before issues(), which reads the options at that moment.
 */
package jetbrains.charisma.parser.search

import jetbrains.charisma.parser.parseResultUtil
import jetbrains.charisma.persistence.security.PermissionsImpl
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security
import jetbrains.charisma.smartui.parser.search.IParseResult
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.RequestBuilder
import jetbrains.youtrack.core.security.Permission

import mu.KLogging

class RequestBuilderImpl(private val permissions: PermissionsImpl,
                         private val parseResult: IParseResult,
                         private val context: IContext) : RequestBuilder {
    /**
     * The user the search runs as. When it is null, issues() falls back to loggedInUser.
     */
    private var me: Entity? = null
    private var sorted = false
    private var secured = false

    override fun me(me: Entity): RequestBuilder {
        this.me = me
        return this
    }

    override fun sort(): RequestBuilder {
        sorted = true
        return this
    }

    override fun secure(): RequestBuilder {
        secured = true
        return this
    }

    override fun issues(): Iterable<Entity> {
        val user = me ?: loggedInUser

        if (secured) {
            // In the secured path the parse result also yields the positive projects. These go to
            // permissions.apply together with the projects where the user has READ_ISSUE.
            val issuesAndPositiveProjects = parseResult.getIssuesAndPositiveProjects(context, user)
            val (source, positiveProjects) = Pair(issuesAndPositiveProjects._0(), issuesAndPositiveProjects._1())
            val readProjects = security.getProjectsUnordered(user, Permission.READ_ISSUE, false)

            val excludeDraftsAndDeleted = permissions.excludeDraftsAndDeleted(source)
            // Drafts and deleted issues are removed first, and sorting happens before
            // permissions.apply sees the sequence.
            val maybeSortedIssues = if (sorted) {
                parseResultUtil.sort(excludeDraftsAndDeleted, parseResult, context)
            } else {
                excludeDraftsAndDeleted
            }

            return permissions.apply(user, maybeSortedIssues, readProjects, positiveProjects)
        } else {
            // The unsecured path returns the raw matches for the user, with no draft, deletion or
            // permission filtering.
            val source = parseResult.getIssues(context, user)
            return if (sorted) parseResultUtil.sort(source, parseResult, context) else source
        }
    }

    companion object : KLogging()
}

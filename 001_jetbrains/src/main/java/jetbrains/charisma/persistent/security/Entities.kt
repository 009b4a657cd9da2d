/*
 * Builds a smart UI Context for an entity. It uses the first non-null list among the given
 * properties. If every property is null, it falls back to issues found by a filter for the
 * logged-in user.
 */
package jetbrains.charisma.persistent.security

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.smartui.filter.FilterData
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.rootSecurityFilter
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.util.find
import kotlin.reflect.KProperty1

fun <T : Entity, E : DatabaseEntity> T.contextOf(vararg properties: KProperty1<T, List<E>?>): Context {
    val context = Context()
    // Properties are tried in argument order. An empty list is still non-null, so it beats later
    // properties and gives an empty Issue selection.
    val values = properties.mapNotNull { it.get(this) }.firstOrNull()
    if (values == null) {
        // No list was given, so the issues come from a FilterData for loggedInUser, with
        // Int.MAX_VALUE passed as the last argument.
        val filterData = FilterData.create(null, null, loggedInUser, Int.MAX_VALUE)
        context.selectedIssues = filterData.getIssues(true, false)
    } else {
        // Each item is looked up with find, dropped if rootSecurityFilter rejects it, then
        // unwrapped to its entity.
        val filtered = values.map {
            it.find()
        }.filter {
            rootSecurityFilter(it)
        }.map {
            it.entity
        }
        // The first surviving entity decides for the whole list. For example, [Project, Issue]
        // becomes a project selection, and an empty result defaults to Issue.
        val type = filtered.firstOrNull()?.type ?: "Issue"
        if (type == "Project") {
            context.setSelectedProjects(filtered)
        } else {
            context.selectedIssues = filtered
        }
    }
    return context
}

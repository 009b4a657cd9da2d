/*
 * Serves as both request and reply for the assist endpoint: callers set query, caret and folder,
 * and the resource fills suggestions and styleRanges.
 */
package jetbrains.youtrack.search.rest

import jetbrains.charisma.persistent.IssueFolder
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.integer
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.api.rest.Suggestion

open class SearchSuggestions : DelegateProvider<SearchSuggestions>() {
    override val id get() = "suggestions"

    var query by string()
    /**
     * The resource checks this with provides(), so an omitted caret is told apart from an explicit
     * 0.
     */
    var caret by integer()
    var suggestions by nullableDelegate<List<Suggestion>>()
    var styleRanges by nullableDelegate<List<SearchStyleRange>>()

    var folder by nullableDelegate<IssueFolder>()
}

/*
 * Serves a POST endpoint that returns completions and highlighting for a partly typed search
 * query. It reads the query, caret and optional folder from the posted body, then returns a new
 * SearchSuggestions holding the resolved folder, the query and caret it used, up to
 * MAX_SUGGESTIONS parser suggestions at the caret, and style ranges for the whole query.
 */
package jetbrains.youtrack.search.rest

import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.Context
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.UriInfo

import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.persistent.IssueFolder
import jetbrains.charisma.persistent.parser
import jetbrains.gap.resource.Resource
import jetbrains.youtrack.api.rest.Suggestion
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.util.find

import org.springframework.stereotype.Component

@Component
@LocalScoped
@Path("search")
@Produces(MediaType.APPLICATION_JSON)
open class SearchAssistResource : Resource<SearchSuggestions> {
    @Context
    private lateinit var args: UriInfo

    @POST
    @Path("assist")
    @Produces(MediaType.APPLICATION_JSON)
    fun getSearchSuggestions(search: SearchSuggestions): SearchSuggestions {
        return SearchSuggestions().apply {
            // The incoming folder must be a DatabaseEntity, which find() resolves to the stored
            // IssueFolder; any other type fails the cast.
            folder = search.folder?.let { folder -> (folder as DatabaseEntity).find() as IssueFolder }
            val folders = folder?.let { listOf(it.entity) } ?: emptyList()
            // The empty-string default keeps query non-null, so the caret fallback below gives 0
            // when no query is sent.
            query = search.query ?: ""
            // Without an explicit caret, suggest at the end of the query
            caret = if (search.provides(SearchSuggestions::caret)) search.caret else query!!.length
            suggestions = parser.suggest(folders, query, jetbrains.charisma.smartui.persistent.Context(), caret, MAX_SUGGESTIONS).map { Suggestion(it) }
            // Style ranges cover the whole query and ignore the caret, and each parser call gets
            // its own new Context.
            styleRanges = parser.getStyleRanges(folders, query, jetbrains.charisma.smartui.persistent.Context()).map { SearchStyleRange(it) }
        }
    }

    companion object {
        val MAX_SUGGESTIONS = 15
    }
}

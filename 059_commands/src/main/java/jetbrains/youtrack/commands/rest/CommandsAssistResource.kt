/*
 * Serves command-assist REST calls. A POST parses a command query against the issues in its
 * context and returns it together with completion suggestions. A GET returns the logged-in user's
 * recent commands. Suggestions join the command service's results, capped by the maxSuggestions
 * query parameter (default 25), with the recent commands that match the query, leaving out
 * separator items.
 */
package jetbrains.youtrack.commands.rest

import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.Context
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.UriInfo

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.contextOf
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.gap.resource.pojo.POJO
import jetbrains.gap.resource.pojo.adapt
import jetbrains.mps.parser.runtime.base.SuggestItem
import jetbrains.mps.parser.runtime.base.SuggestItemSeparator
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.rest.Suggestion
import jetbrains.youtrack.commands.facade.CommandUtil
import jetbrains.youtrack.commands.impl.CachedRecentCommand
import jetbrains.youtrack.commands.impl.RecentCommandsCache

@Path("commands")
@Produces(MediaType.APPLICATION_JSON)
public class CommandsAssistResource : Resource<CommandList> {
    companion object {
        val MAX_SUGGESTIONS_PARAMETER = "maxSuggestions"
    }

    @Context
    private lateinit var args: UriInfo

    @POST @Path("assist")
    @Produces(MediaType.APPLICATION_JSON)
    public fun getCommandSuggestions(entity: Entity): Entity {
        val command = (entity as POJO).adapt(CommandList::class.java)
        // A missing query is parsed as empty text.
        val query = command.query ?: ""
        val context = command.contextOf(CommandList::issues) as IContext?

        val commandList = CommandUtil.parse(query, context);
        // When the client sent no caret, suggestions are computed at position 0, and that caret is
        // written back into the reply.
        val caret = if (command.provides(CommandList::caret)) command.caret else 0
        val suggestions = getSuggestions(commandList, query, caret)
        val suggestionList = suggestions.map{Suggestion(it)}

        command.fill(commandList, suggestionList)
        command.caret = caret

        return command as Entity;
    }

    @GET @Path("recent")
    @Produces(MediaType.APPLICATION_JSON)
    public fun getRecentCommands(): List<Entity> {
        // An empty query at caret 0 asks the cache for all recent commands. Every non-separator
        // item is then cast to CachedRecentCommand.
        val suggestions = RecentCommandsCache.get(loggedInUser).getSuggests("", 0)
        return suggestions.filter { it !is SuggestItemSeparator }
                          .map{RecentCommandSuggestion(it as CachedRecentCommand)}
    }

    private fun getSuggestions(commandList: ICommandList, query: String, caret: Int): Collection<SuggestItem> {
        // For example, ?maxSuggestions=10 gives 10. A non-numeric value makes parseInt throw
        // NumberFormatException.
        val limit = args.getIntParameter(MAX_SUGGESTIONS_PARAMETER, 25)

        val suggestions = commandService.suggest(commandList, caret, limit);
        val recentSuggestions = RecentCommandsCache.get(loggedInUser)
                .getSuggests(query, caret)
                .filter { !(it is SuggestItemSeparator) }

        // union keeps the service suggestions first and drops any recent item equal to one already
        // present. The limit caps only the service part, so the result can hold more items than
        // the limit.
        return suggestions.union(recentSuggestions)
    }

    // Reads the first value of the query parameter as an int, or returns the default when it is absent
    private fun UriInfo.getIntParameter(key: String, default: Int) = queryParameters[key]?.first() ?.let { Integer.parseInt(it) } ?: default
}

/*
 * Answers chat messages that begin with "/" by running the rest of the text as an issue search for
 * the current user and replying through the message listener. tryProcess drives the flow: parse
 * errors go to checkErrors, a query naming exactly one matching issue gets a detailed reply from
 * tryOneIssueFound, an empty result gets a not-found note with parser suggestions, and otherwise
 * up to ten issue ids with shortened summaries are sent. Any throwable raised along the way
 * becomes a generic problem message followed by the help text.
 */
package jetbrains.youtrack.jabber.bot.processors

import com.jetbrains.teamsys.dnq.database.EntityOperations

import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl
import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.persistent.parser
import jetbrains.charisma.service.SingleIssueAnalyzer
import jetbrains.charisma.service.userProfileService
import jetbrains.charisma.smartui.filter.FilterData
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.dnq.lang.asPersistentClass
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription
import jetbrains.youtrack.api.statistics.statisticsService
import jetbrains.youtrack.core.persistent.ProjectImpl
import jetbrains.youtrack.jabber.bot.JabberMessageListener
import jetbrains.youtrack.persistent.XdIssue

import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.isEmpty

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
class SearchRequestMessageProcessor : IMessageProcessor {
    @Autowired
    lateinit var messageListener: JabberMessageListener

    @Autowired
    lateinit var singleIssueAnalyzer: SingleIssueAnalyzer

    val feature: StatisticsFeatureDescription = StatisticsFeatureDescription("jabber", "queryRequest")

    override fun getOrdinal(): Int = 3

    /**
     * Returns false only when the message lacks a leading "/"; every other path, failures
     * included, sends one reply and returns true. For example, "/#Unresolved" is searched as
     * "#Unresolved".
     */
    override fun tryProcess(message: String): Boolean {
        var trimmedMessage = message
        if (!trimmedMessage.startsWith("/")) return false;
        trimmedMessage = trimmedMessage.substring(1)
        val searchRequest = userProfileService.getSearchRequest(currentUser.get())
        try {
            val filterData = searchRequest.search(trimmedMessage, null)
            // The usage counter is bumped as soon as the search call returns, before the error
            // check, so queries with parse errors are counted too.
            statisticsService.incForUser(feature);

            if (filterData.parseErrors.isNotEmpty()) {
                checkErrors(filterData, trimmedMessage)
                return true;
            }

            if (tryOneIssueFound(filterData, trimmedMessage)) {
                return true;
            }

            val issues = filterData.getPage(0, 10);
            if (issues.asQuery(XdIssue.Companion).isEmpty()) {
                var suggestMessage = localizer.localizedMsg("SearchRequestProcessor.No_issues_found_for_your_request_{0}", trimmedMessage)
                val parserSuggestions = makeSuggestions(trimmedMessage);
                if (!parserSuggestions.isBlank()) {
                    suggestMessage += getPossibleOptions(parserSuggestions);
                }
                suggestMessage += "<br/>" + JabberMessageListener.helpMessage;

                messageListener.sendMessageToUser(suggestMessage)
                return true
            }


            var issuesStr =
                    issues.joinToString(", ", transform = {
                        val xdIssue = XdIssue(it)
                        xdIssue.idReadable + " " + cutSummary(xdIssue.summary!!)
                    }) + " ";
            // Fetching one issue at offset 10 tells whether more than ten matched, so the "and
            // more" wording is added only then; with exactly ten matches the list is sent as is.
            if (filterData.getPage(10, 1).isNotEmpty()) {
                issuesStr = localizer.localizedMsg("SearchRequestProcessor.{issue_ids_list}_And_more", issuesStr)
            }
            messageListener.sendMessageToUser(issuesStr);

        } catch (exc: Throwable) {
            messageListener.sendMessageToUser(localizer.localizedMsg("SearchRequestProcessor.Some_problems_occured_while_parsing_your_search_request_<br/>") + "<br/>" + JabberMessageListener.helpMessage);
        }
        return true
    }

    /**
     * Builds the id and shortened summary, then a "name: value" line for at most the first four
     * sorted custom fields of the issue's project, then the description or a no-description note.
     * Text longer than 2000 characters is cut to 1996 plus "...", giving 1999 characters.
     */
    private fun issueToDetailedString(issue: Entity): String {
        val wrapped = XdIssue(issue)

        var result = wrapped.idReadable + " " + cutSummary(wrapped.summary!!) + " <br/>";
        val project = wrapped.project.entity
        for (field in (project.asPersistentClass() as ProjectImpl).getSortedFields(project).take(4)) {
            val prototype = field.getLink("prototype")!!
            result += "<br/>" + ((prototype.asPersistentClass() as AbstractCustomFieldPrototypeImpl).getNamePresentation(prototype)
                    + ": " + (field.asPersistentClass() as ProjectCustomFieldImpl).getValuePresentation(issue, field))
        }
        result += "<br/>";
        val description = wrapped.description
        result += if (description != null && description.isNotEmpty()) description else localizer.localizedMsg("SearchRequestProcessor.No_description")

        if (result.length > 2000) {
            result = result.substring(0, 1996) + "...";
        }
        return result
    }

    /**
     * Asks the parser for up to SUGGESTIONS_LIMIT completions at the end of the query; each
     * becomes "<br/> option (description)", joined with the default ", " separator. Returns an
     * empty string when there are none, which callers detect with isBlank.
     */
    private fun makeSuggestions(query: String): String {
        val suggestions = parser.suggest(null, query, Context(), query.length, SUGGESTIONS_LIMIT)

        if (suggestions.isNotEmpty()) {
            return suggestions.joinToString( transform = { item -> "<br/> " + item.option + " (" + item.description + ")" })
        }
        return ""
    }

    /**
     * Succeeds only when the analyzer names a specific issue and the filter yields that issue
     * alone; taking two results is enough to tell one match from many. If the named issue matches
     * along with others, this returns false and the caller lists them instead.
     */
    private fun tryOneIssueFound(filterData: FilterData, message: String): Boolean {
        val requestedIssue = singleIssueAnalyzer.getSingleRequestedIssue(filterData.getContext(), message);
        if (!EntityOperations.equals(requestedIssue, null)) {
            val issues = filterData.getIssues(true, false)
            val filterIssues = issues.take(2)
            if (filterIssues.size == 1 && filterIssues.first() == requestedIssue) {
                messageListener.sendMessageToUser(issueToDetailedString(requestedIssue));
                return true
            }
        }
        return false
    }

    /**
     * Sends one message: a heading, each parse error on its own line, any parser suggestions, then
     * the help text.
     */
    private fun checkErrors(filterData: FilterData, message: String) {
        var errorMessage = localizer.localizedMsg("SearchRequestProcessor.Problems_parsing_search_request_<br/>") + "<br/>"
        for (parseError in filterData.getParseErrors()) {
            errorMessage += parseError.getMessage(filterData.getContext()) + " <br/>";
        }

        val parserSuggestions = makeSuggestions(message)
        if (!parserSuggestions.isBlank()) {
            errorMessage += getPossibleOptions(parserSuggestions);
        }

        errorMessage += JabberMessageListener.helpMessage;
        messageListener.sendMessageToUser(errorMessage)
    }

    private fun getPossibleOptions(parserSuggestions: String): String {
        return "<br/>" + localizer.localizedMsg("SearchRequestProcessor.<br/>Possible_cases_<br/>") + "<br/>" + parserSuggestions
    }

    companion object {
        private val MAX_SUMMARY_LENGTH = 146
        private val SUGGESTIONS_LIMIT = 10

        /**
         * Summaries longer than 146 characters keep their first 146 and gain "...", so a
         * 200-character summary becomes 149 characters.
         */
        fun cutSummary(summary: String) = if (summary.length > MAX_SUMMARY_LENGTH) summary.substring(0, 146) + "..." else summary;
    }
}

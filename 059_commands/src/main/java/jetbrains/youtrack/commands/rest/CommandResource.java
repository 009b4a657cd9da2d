/*
 * Serves REST endpoints under /command that parse a partly typed command against a set of issues
 * or projects, and return underline ranges, completion suggestions and the valid commands for that
 * text. Each public GET method requires a logged-in user and resolves the folder parameter to an
 * entity. It then calls parse, which builds a Context from the folder, query, issue ids and
 * noIssuesContext flag and hands it to CommandUtil.parse. The resulting command list goes to
 * getUnderline, getSuggests and, on the last endpoint, getCommands. The combined endpoints parse
 * once and reuse that list for every part of the response.
 */
package jetbrains.youtrack.commands.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueFolderUtil;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.restInternal.JaxbCommands;
import jetbrains.charisma.restInternal.JaxbSuggest;
import jetbrains.charisma.restInternal.JaxbUnderline;
import jetbrains.charisma.restInternal.JaxbUnderlineAndSuggest;
import jetbrains.charisma.restInternal.JaxbUnderlineAndSuggestAndCommands;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.webr.htmlComponent.bl.Range;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.commands.CommandService;
import jetbrains.youtrack.api.commands.ICell;
import jetbrains.youtrack.api.commands.ICommandList;
import jetbrains.youtrack.commands.facade.CommandUtil;
import jetbrains.youtrack.commands.impl.RecentCommandsCache;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.persistent.ProjectImpl;

@Path("/command")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@Transactional
public class CommandResource implements Resource {

  public CommandResource() {
  }

  // Returns suggestions only. The folder is looked up as an issue folder by id, while caret and
  // optionsLimit may be absent and are defaulted in getSuggests.
  @GET
  @Path("/suggest")
  @Produces({"application/x-javascript;charset=UTF-8", "application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
  public JaxbSuggest get_Suggest(@QueryParam("issueIds") String issueIds, @QueryParam("folder") String folder, @QueryParam("query") String query, @QueryParam("command") String command, @QueryParam("caret") Integer caret, @QueryParam("optionsLimit") Integer optionsLimit, @QueryParam("noIssuesContext") boolean noIssuesContext) {
    String issueFolderId = folder;
    IsLoggedInSecurityConstraint.check();
    IsLoggedInSecurityConstraint.check();
    // The folder lookup result goes to parse as is, including null, and parse then substitutes the
    // user's filter folder.
    ICommandList commandList = parse(IssueFolderUtil.findById(issueFolderId), query, issueIds, command, noIssuesContext);
    return getSuggests(commandList, command, caret, optionsLimit);
  }

  @GET
  @Path("/underline")
  @Produces({"application/x-javascript;charset=UTF-8", "application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
  public JaxbUnderline get_Underline(@QueryParam("issueIds") String issueIds, @QueryParam("folder") String folder, @QueryParam("query") String query, @QueryParam("command") String command, @QueryParam("noIssuesContext") boolean noIssuesContext) {
    String issueFolderId = folder;
    IsLoggedInSecurityConstraint.check();
    IsLoggedInSecurityConstraint.check();
    ICommandList commandList = parse(IssueFolderUtil.findById(issueFolderId), query, issueIds, command, noIssuesContext);
    return getUnderline(command, commandList);
  }

  @GET
  @Path("/underlineAndSuggest")
  @Produces({"application/x-javascript;charset=UTF-8", "application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
  public JaxbUnderlineAndSuggest get_UnderlineAndSuggest(@QueryParam("issueIds") String issueIds, @QueryParam("folder") String folder, @QueryParam("query") String query, @QueryParam("command") String command, @QueryParam("caret") Integer caret, @QueryParam("optionsLimit") Integer optionsLimit, @QueryParam("noIssuesContext") boolean noIssuesContext) {
    String issueFolderId = folder;
    IsLoggedInSecurityConstraint.check();
    IsLoggedInSecurityConstraint.check();
    ICommandList commandList = parse(IssueFolderUtil.findById(issueFolderId), query, issueIds, command, noIssuesContext);
    // Both halves of the response come from the same parsed list, so the underline and the
    // suggestions describe the same command text.
    return new JaxbUnderlineAndSuggest(getUnderline(command, commandList), getSuggests(commandList, command, caret, optionsLimit));
  }

  @GET
  @Path("/underlineAndSuggestAndCommands")
  @Produces({"application/x-javascript;charset=UTF-8", "application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
  public JaxbUnderlineAndSuggestAndCommands get_UnderlineAndSuggestAndCommands(@QueryParam("issueIds") String issueIds, @QueryParam("folder") String folder, @QueryParam("query") String query, @QueryParam("command") String command, @QueryParam("caret") Integer caret, @QueryParam("optionsLimit") Integer optionsLimit, @QueryParam("noIssuesContext") boolean noIssuesContext) {
    IsLoggedInSecurityConstraint.check();
    IsLoggedInSecurityConstraint.check();
    // Unlike the other three endpoints, this one resolves folder as a project readable by the
    // current user rather than as an issue folder; parse still applies its null fallback.
    ICommandList commandList = parse(ProjectImpl.findReadableProject(folder, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()), query, issueIds, command, noIssuesContext);
    return new JaxbUnderlineAndSuggestAndCommands(getUnderline(command, commandList), getSuggests(commandList, command, caret, optionsLimit), getCommands(commandList));
  }

  // Wraps the commands CommandUtil reports as valid for the parsed list. The method is protected,
  // so a subclass can change what the combined endpoint returns.
  protected JaxbCommands getCommands(ICommandList commandList) {
    return new JaxbCommands(CommandUtil.getValidCommands(commandList));
  }

  // Builds the Context the command parser works on. In issue mode the selected issues come either
  // from a search over the folder or from the decoded issueIds. Without issue context, only the
  // folder's projects are selected. If the folder is still null there, the context stays empty.
  private ICommandList parse(Entity folder, String query, String issueIds, String command, boolean noIssuesContext) {
    if (EntityOperations.equals(folder, null)) {
      // fall back to the current user's filter folder
      Entity filterFolder = AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "profile"), "filterFolder");
      folder = filterFolder;
    }
    Context context = new Context();

    if (!noIssuesContext) {
      // A non-empty query wins over issueIds, so query "#Open" with issueIds "1-2" still runs a
      // search. When both are empty, the search runs over the whole folder with the empty query.
      if ((query != null && query.length() > 0) || (issueIds == null || issueIds.length() == 0)) {
        FilterData filterData = FilterData.create(query, folder, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), Integer.MAX_VALUE);
        Iterable<Entity> issues = filterData.getIssues(true, false);
        context.setSelectedIssues(issues);
      } else {
        // The ids use the compact encoding decoded by CommandRestUtil.toLongs, so "A-1" selects
        // issues 10 and 11.
        context.setSelectedIssues(CommandRestUtil.toIssues(issueIds));
      }
    } else if (!EntityOperations.equals(folder, null)) {
      // The folder is viewed as an IssueFolder persistent class so that its query projects can
      // become the context's selection.
      Iterable<Entity> projects = ((IssueFolderImpl) (Object) DnqUtils.<IssueFolderImpl>getPersistentClassInstance(folder, "IssueFolder")).getQueryProjects(folder);
      context.setSelectedProjects(projects);
    }
    return CommandUtil.parse(command, context);
  }

  // Fills defaults before suggesting: a null command becomes "", a null caret moves to the end of
  // the command, and a limit that is null or below 1 becomes 15. For example, command "fix" with
  // no caret gets caret 3. Parser suggestions come first and the user's matching recent commands
  // are appended after them. The limit is passed only to the parser's suggest call, so recent
  // commands are added beyond it.
  private JaxbSuggest getSuggests(ICommandList commandList, String command, Integer caret, Integer limit) {
    if (command == null) {
      command = "";
    }
    if (caret == null) {
      caret = command.length();
    }
    if (limit == null || limit < 1) {
      limit = 15;
    }
    Iterable<SuggestItem> recentCommands = RecentCommandsCache.get(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()).getSuggests(command, caret);
    Iterable<SuggestItem> suggestItems = Sequence.<SuggestItem>fromIterable(((CommandService) ServiceLocator.getBean("commandService")).suggest(commandList, caret, limit)).concat(Sequence.fromIterable(recentCommands));
    return new JaxbSuggest(command, caret, suggestItems);
  }

  // Each cell of the parsed list is already a Range, so the selector returns it unchanged. A null
  // command is sent as "" so that the response always carries text.
  private JaxbUnderline getUnderline(String command, ICommandList commandList) {
    if (command == null) {
      command = "";
    }
    return new JaxbUnderline(command, Sequence.fromIterable(((Iterable<ICell>) commandList.getCells())).select(new ISelector<ICell, Range>() {
      public Range select(ICell c) {
        return c;
      }
    }));
  }

}

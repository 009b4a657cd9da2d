/*
 * Serves REST endpoints under /issue that apply a command to one issue or return completion data
 * for a command typed against it. Every endpoint first requires a logged-in, non-guest caller who
 * can read the issue. Execution goes to CommandService.execute, and a LocalizedLogicException
 * becomes a BadRequestException carrying its message with newlines removed. The runAs variants
 * check a permission, set a temporary server principal for the named user around the work, and
 * unset it in finally. Executing needs UPDATE_PROJECT on the issue's project, while intellisense
 * needs ADMIN_READ_APP.
 */
package jetbrains.youtrack.commands.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.rest.IntelliSense;
import jetbrains.charisma.rest.IsIssueAccessibleSecurityConstraint;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.rest.IsNotGuestSecurityConstraint;
import jetbrains.charisma.rest.RestUtil;
import jetbrains.charisma.rest.TokenStyleUtil;
import jetbrains.charisma.smartadmin.rest.ResponseUtil;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.base.StyleRange;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.provider.exception.BadRequestException;
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.commands.CommandService;
import jetbrains.youtrack.api.commands.ICell;
import jetbrains.youtrack.api.commands.ICommandList;
import jetbrains.youtrack.commands.impl.RecentCommandsCache;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;

@Path("/issue")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@Transactional
public class IssueResource implements Resource {

  // Runs the command as the caller and echoes it back as text; for example, command "Fixed"
  // returns "Command applied: Fixed".
  @POST
  @Path("/execute/{issue}")
  public String post_ExecuteIssue(@Transformer(value = "issueById") @PathParam(value = "issue") Entity issue, @QueryParam("command") String command, @QueryParam("comment") String comment, @QueryParam("group") String group, @QueryParam("disableNotifications") boolean disableNotifications) {
    IsLoggedInSecurityConstraint.check();
    IsNotGuestSecurityConstraint.check();
    IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);
    try {
      ((CommandService) ServiceLocator.getBean("commandService")).execute(issue, command, comment, group, disableNotifications);
    } catch (LocalizedLogicException e) {
      // Removing the newlines turns a multi-line localized message into single-line error text.
      throw new BadRequestException(e.getLocalizedMessage().replaceAll("\n", ""));
    }
    return "Command applied: " + command;
  }

  // Does the same work as the endpoint above, but also accepts runAs and answers with an empty 200
  // response instead of text.
  @POST
  @Path("/{issue}/execute")
  public Response post_IssueExecute(@Transformer(value = "issueById") @PathParam(value = "issue") Entity issue, @QueryParam("command") String command, @QueryParam("comment") String comment, @QueryParam("group") String group, @QueryParam("disableNotifications") boolean disableNotifications, @QueryParam("runAs") String runAs) {
    IsLoggedInSecurityConstraint.check();
    IsNotGuestSecurityConstraint.check();
    IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);
    try {
      // Repeats the runAs logic of CommandRestUtil.applyCommandRunAs inline, so the surrounding
      // catch also turns errors under the temporary principal into BadRequestException.
      if (runAs != null && runAs.length() > 0) {
        if (!((UserImpl) (Object) DnqUtils.<UserImpl>getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.UPDATE_PROJECT, AssociationSemantics.<Entity>getToOne(issue, "project"), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
          throw new ForbiddenException(RestUtil.createSecurityErrorMessage(Permission.UPDATE_PROJECT));
        } else {
          Entity asUser = UserImpl.findUser(runAs);
          // A missing user fails before the principal is set, so there is nothing to unset.
          ResponseUtil.assertExist("No such user", asUser, "User", true);
          try {
            ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(asUser);
            ((CommandService) ServiceLocator.getBean("commandService")).execute(issue, command, comment, group, disableNotifications);
          } finally {
            ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
          }
        }
      } else {
        ((CommandService) ServiceLocator.getBean("commandService")).execute(issue, command, comment, group, disableNotifications);
      }
    } catch (LocalizedLogicException e) {
      throw new BadRequestException(e.getLocalizedMessage().replaceAll("\n", ""));
    }
    return Response.ok().build();
  }

  // Returns suggestions, recent commands and style ranges for the command. When runAs is given,
  // the work runs under that user's principal.
  @GET
  @Path("/{issue}/execute/intellisense")
  public IntelliSense get_IssueExecuteIntellisense(@Transformer(value = "issueById") @PathParam(value = "issue") Entity issue, @QueryParam("command") String command, @QueryParam("runAs") String runAs, @QueryParam("caret") Integer caret, @QueryParam("optionsLimit") Integer optionsLimit) {
    IsLoggedInSecurityConstraint.check();
    IsNotGuestSecurityConstraint.check();
    IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);
    IntelliSense intelliSense;
    if (runAs != null && runAs.length() > 0) {
      // This check is application-wide, not tied to the issue's project as on the execute
      // endpoint.
      if (!((UserImpl) (Object) DnqUtils.<UserImpl>getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.ADMIN_READ_APP, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
        throw new ForbiddenException(RestUtil.createSecurityErrorMessage(Permission.ADMIN_READ_APP));
      } else {
        Entity asUser = UserImpl.findUser(runAs);
        ResponseUtil.assertExist("No such user", asUser, "User", true);
        try {
          ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(asUser);
          // The parse and suggestions run while the temporary principal is set, and the finally
          // block always unsets it, even if suggestCommand throws.
          intelliSense = suggestCommand(issue, command, caret, optionsLimit);
        } finally {
          ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
        }
      }
    } else {
      intelliSense = suggestCommand(issue, command, caret, optionsLimit);
    }
    return intelliSense;
  }

  // Parses the command with only this issue selected. Unlike CommandResource.getSuggests, a limit
  // below 1 is passed on unchanged, and recent commands are returned as a separate list, not
  // appended.
  private IntelliSense suggestCommand(Entity issue, String command, Integer caret, Integer optionsLimit) {
    Context context = new Context();
    final Iterable<Entity> selectedIssues = QueryOperations.<Entity>singleton(issue);
    context.setSelectedIssues(selectedIssues);

    // An empty or null command becomes a single space, so with no caret the caret defaults to 1
    // rather than 0.
    if (command == null || command.length() == 0) {
      command = " ";
    }
    if (optionsLimit == null) {
      optionsLimit = 15;
    }
    if (caret == null) {
      caret = command.length();
    }
    final ICommandList commandList = ((CommandService) ServiceLocator.getBean("commandService")).parse(command, context);
    Iterable<SuggestItem> items = ((CommandService) ServiceLocator.getBean("commandService")).suggest(commandList, caret, optionsLimit);
    final Iterable<SuggestItem> recent = RecentCommandsCache.get(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()).getSuggests(command, caret);
    Iterable<StyleRange> ranges = Sequence.fromIterable(commandList.getCells()).select(new ISelector<ICell, StyleRange>() {
      public StyleRange select(ICell it) {
        // Converts each cell's end position into a length. A cell spanning 4 to 9 becomes a style
        // range at offset 4 with length 5.
        return new StyleRange(it.getStart(), it.getEnd() - it.getStart(), TokenStyleUtil.getStyle(it), null);
      }
    });
    return new IntelliSense(items, recent, ranges);
  }

}

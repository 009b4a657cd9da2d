package jetbrains.youtrack.commands.facade;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.event.EventMarker;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.smartui.keyword.CategorizedFieldService;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.commands.CommandService;
import jetbrains.youtrack.api.commands.ICommand;
import jetbrains.youtrack.api.commands.ICommandList;
import jetbrains.youtrack.api.parser.AliasFlag;
import jetbrains.youtrack.api.parser.FieldAlias;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.IFieldValue;
import jetbrains.youtrack.api.parser.IPrefixTreesData;
import jetbrains.youtrack.api.parser.Suggestion;
import jetbrains.youtrack.commands.impl.AddCommentCommandExecutor;
import jetbrains.youtrack.commands.impl.CommentCell;
import jetbrains.youtrack.commands.impl.OneCellCommand;
import jetbrains.youtrack.commands.impl.RecentCommandsCache;
import jetbrains.youtrack.commands.rest.CommandRestUtil;

/**
 * The command service (bean "commandService"): parses command texts for issues, offers
 * completions, and applies commands to an issue with an optional comment.
 * <p>
 * The name of the command dialog template and the number of completions a cell offers are set in
 * the bean's configuration.
 */
public class CommandServiceImpl implements CommandService {
  private String commandDialogTemplate;
  private int suggestLimit = Suggestion.OPTIONS_LIMIT;

  public void setCommandDialogTemplate(String commandDialogTemplate) {
    this.commandDialogTemplate = commandDialogTemplate;
  }

  public void setSuggestLimit(int suggestLimit) {
    this.suggestLimit = suggestLimit;
  }

  public ICommandList parse(String text, IContext context) {
    return CommandUtil.parse(text, context);
  }

  /**
   * Parses the text for this one issue.
   */
  public ICommandList parse(String text, Entity issue) {
    Context context = new Context();
    context.setSelectedIssues(Sequence.<Entity>singleton(issue));
    return parse(text, context);
  }

  /**
   * At most limit completions for the caret, read under the keyword trees' read lock.
   */
  public Iterable<SuggestItem> suggest(final ICommandList commandList, final int caret, final int limit) {
    return CommandUtil.getPrefixTrees().read(new _FunctionTypes._return_P1_E0<List<SuggestItem>, IPrefixTreesData>() {
      public List<SuggestItem> invoke(IPrefixTreesData data) {
        return Sequence.fromIterable(commandList.getSuggestions(caret)).take(limit).toListSequence();
      }
    });
  }

  /**
   * Applies the command to the issue. A non-blank comment is added to the issue, unless the
   * command deletes it, visible to the named group only when a group is given. With
   * disableNotifications the changes are applied without notifying anybody. A command with errors
   * (or an unknown group) changes nothing and is reported as a LocalizedLogicException. The command
   * becomes one of the user's recent commands.
   */
  public ICommandList execute(Entity issue, String text, String comment, String commentGroup, boolean disableNotifications) {
    return execute(parse(text, issue), text, comment, commentGroup, disableNotifications);
  }

  /**
   * Applies the command to all the issues at once, as the command dialog does, with an optional
   * comment on each of them.
   */
  public ICommandList execute(Iterable<Entity> issues, String text, String comment) {
    Context context = new Context();
    context.setSelectedIssues(issues);
    return execute(parse(text, context), text, comment, null, false);
  }

  private ICommandList execute(ICommandList commandList, String text, String comment, String commentGroup, boolean disableNotifications) {
    List<Entity> groups = null;
    if (commentGroup != null && commentGroup.length() > 0) {
      Entity group = UserGroupImpl.findUserGroup(commentGroup);
      if (group == null) {
        throw new LocalizedLogicException(new LocalizationObject("CommandServiceImpl.Unknown_group_{0}", new Object[]{commentGroup}));
      }
      groups = new ArrayList<Entity>();
      groups.add(group);
    }
    if (comment != null && comment.trim().length() > 0 && !commandList.hasDeleteIssueCommand()) {
      commandList.addCommand(new OneCellCommand(commandList, new CommentCell(), new AddCommentCommandExecutor(comment, groups, null)));
    }
    if (commandList.hasErrors()) {
      StringBuilder errors = new StringBuilder();
      for (ICommand command : Sequence.fromIterable(commandList.getCommands())) {
        if (command.isError()) {
          errors.append(command.getText()).append("\n");
        }
      }
      throw new LocalizedLogicException(new LocalizationObject("CommandServiceImpl.Command_{0}_can_t_be_applied_{1}", new Object[]{text, errors.toString().trim()}));
    }
    EventMarker silentApplyEventMarker = (EventMarker) ServiceLocator.getBean("silentApplyEventMarker");
    if (disableNotifications) {
      silentApplyEventMarker.add();
    }
    try {
      commandList.execute();
    } finally {
      if (disableNotifications) {
        silentApplyEventMarker.remove();
      }
    }
    Entity user = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    RecentCommandsCache recentCommands = RecentCommandsCache.get(user);
    if (recentCommands != null) {
      recentCommands.commandExecuted(user, commandList.getText(), comment, groups, null);
    }
    return commandList;
  }

  public ICommandList execute(Entity issue, String text) {
    return execute(issue, text, null, null, false);
  }

  /**
   * Commands that set the issue's current values again, one per value ("State Open"): for every
   * field of the issue's project that commands can change, its first command alias and the value.
   */
  public Iterable<String> createCommandFromIssue(Entity issue) {
    List<String> commands = new ArrayList<String>();
    Entity user = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    Entity project = AssociationSemantics.getToOne(issue, "project");
    Iterable<IField> fields = ((CategorizedFieldService) ServiceLocator.getBean("categorizedFieldService")).getFeaturedFields(user, Sequence.<Entity>singleton(project), AliasFlag.COMMAND);
    for (IField field : Sequence.fromIterable(fields)) {
      if (field.isReadOnlyField()) {
        continue;
      }
      String alias = null;
      for (FieldAlias fieldAlias : Sequence.fromIterable(field.getAliases())) {
        if (fieldAlias.isCommand()) {
          alias = fieldAlias.getAlias();
          break;
        }
      }
      if (alias == null) {
        continue;
      }
      for (IFieldValue value : Sequence.fromIterable(field.getValues(issue, user, null))) {
        commands.add(alias + " " + value.getName());
      }
    }
    return commands;
  }

  /**
   * The issues of a '-'-separated list of base-64, delta-encoded issue ids.
   */
  public Iterable<Entity> decodeIssues(String issueIds) {
    return CommandRestUtil.toIssues(issueIds);
  }

  public String getCommandDialogTemplate() {
    return commandDialogTemplate;
  }

  public int getSuggestLimit() {
    return suggestLimit;
  }
}

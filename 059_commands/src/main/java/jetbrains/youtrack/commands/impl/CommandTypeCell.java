/*
 * A cell covering the tokens of a command-type keyword, which checks whether the command may run
 * on the context's selected issues. isError and getText branch on the same kinds of command: link,
 * vote or plusOne, unvote, comment, delete, and remove on a custom field. They apply the context's
 * permission and issue-state checks. When a check fails, getText swaps the keyword text for a
 * localized reason. The two are not identical: for vote, isError asks canVote while getText checks
 * reporter, guest and existing vote separately. With no applicationMetaData bean, both skip every
 * check.
 */
package jetbrains.youtrack.commands.impl;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.commands.ICommand;
import jetbrains.youtrack.api.commands.ICommandExecutor;
import jetbrains.youtrack.api.commands.ICommandList;
import jetbrains.youtrack.api.commands.PredefinedCommandType;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;

import org.jetbrains.annotations.NotNull;

public class CommandTypeCell extends AbstractTokensCell {
  public CommandTypeCell(int startToken, int endToken, @NotNull CommandType commandType) {
    // Hands the command type to the base cell, with null as the last argument.
    super(startToken, endToken, commandType, null);
  }

  public String getDebugDescription() {
    return "commandType:" + getText();
  }

  public String getUnderlineStyle() {
    return "keyword";
  }

  /**
   * Delegates to addAllSuggestions for this cell's suggestions at pos.
   */
  AbstractTokensCell.SuggestCollector addThisCellSuggestions(AbstractTokensCell.SuggestCollector collector, int pos) {
    return addAllSuggestions(collector, pos);
  }

  public boolean isError() {
    // Without the applicationMetaData bean no context checks run and the cell is never an error.
    if (!(ServiceLocator.beanDefined("applicationMetaData"))) return false;
    CommandType c = commandType;
    if (c.isLink()) {
      // A link type is an error unless the selected issues are accessible for LINK.
      return !(getContext().isSelectedIssuesAccessible(Operation.LINK));
    } else if (isPredefinedCommand(PredefinedCommandType.comment)) {
      // Comment needs CREATE_COMMENT permission in the selected issues' projects, and it is an
      // error if the selection contains drafts.
      return getContext().hasPermissionForSelectedIssuesProjects(Permission.CREATE_COMMENT) == false || getContext().containsDrafts();
    } else if (isDeleteIssueCommandTypeCell()) {
      // Delete is an error for drafts, when another command with an executor is in the list, or
      // without DELETE access.
      if (getContext().containsDrafts() || isNotAloneDeleteCommand() || !(getContext().isSelectedIssuesAccessible(Operation.DELETE))) {
        return true;
      }
    } else {
      // Vote and plusOne share one check: READ access, and canVote for the current user on every
      // selected issue.
      if (isPredefinedCommand(PredefinedCommandType.vote) || isPredefinedCommand(PredefinedCommandType.plusOne)) {
        return !(getContext().isSelectedIssuesAccessible(Operation.READ)) || !(getContext().allSelectedIssues(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
          public Boolean invoke(Entity i) {
            return ((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).canVote(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), i);
          }
        }));
      } else if (isPredefinedCommand(PredefinedCommandType.unvote)) {
        return !(getContext().isSelectedIssuesAccessible(Operation.READ)) || !(getContext().allSelectedIssues(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
          public Boolean invoke(Entity i) {
            return ((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).canUnvote(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), i);
          }
        }));
      } else if (!(EntityOperations.equals(getUnremovableField(), null))) {
        return true;
      }
    }

    return false;
  }

  public String getText() {
    // Without the applicationMetaData bean the plain token text is returned.
    if (!(ServiceLocator.beanDefined("applicationMetaData"))) return super.getText();
    CommandType c = commandType;
    if (c.isLink()) {
      // When permitted, control falls through to the plain text at the end.
      if (!(getContext().isSelectedIssuesAccessible(Operation.LINK))) {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandTypeCell.You_do_not_have_permissions_to_link_selected_issues");
      }
    } else if (isPredefinedCommand(PredefinedCommandType.vote) || isPredefinedCommand(PredefinedCommandType.plusOne)) {
      if (!(getContext().isSelectedIssuesAccessible(Operation.READ))) {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandTypeCell.You_do_not_have_permissions_to_vote_for_issue");
      }
      // The vote checks run in a fixed order: READ access, then whether the current user reported
      // any selected issue, then whether the user is a guest, then whether the user has already
      // voted. The first failure gives the message.
      if (!(getContext().allSelectedIssues(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
        public Boolean invoke(Entity i) {
          return !(EntityOperations.equals(AssociationSemantics.getToOne(i, "reporter"), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()));
        }
      }))) {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandTypeCell.You_can_t_vote_for_your_own_issue_s");
      }
      if (((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).isGuest(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandTypeCell.Guest_user_is_not_allowed_to_vote");
      }
      if (!(getContext().allSelectedIssues(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
        public Boolean invoke(Entity i) {
          return !(((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).hasVote(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), i));
        }
      }))) {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandTypeCell.You_can_t_vote_for_the_issue_s_you_ve_already_voted_for");
      }
    } else if (isPredefinedCommand(PredefinedCommandType.unvote)) {
      if (!(getContext().isSelectedIssuesAccessible(Operation.READ))) {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandTypeCell.You_do_not_have_permission_to_unvote_issue");
      }
      // Fails if canUnvote is false for any selected issue.
      if (!(getContext().allSelectedIssues(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
        public Boolean invoke(Entity i) {
          return ((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).canUnvote(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), i);
        }
      }))) {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandTypeCell.You_can_t_unvote_selected_issue_s");
      }
    } else if (isPredefinedCommand(PredefinedCommandType.comment)) {
      if (!(getContext().hasPermissionForSelectedIssuesProjects(Permission.CREATE_COMMENT))) {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandTypeCell.You_do_not_have_permissions_to_add_comment");
      }
      if (getContext().containsDrafts()) {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandTypeCell.Can_t_add_comment_to_draft");
      }
    } else if (isDeleteIssueCommandTypeCell()) {
      // Delete messages are ordered by priority: missing DELETE access, then other commands in the
      // list, then drafts.
      if (!(getContext().isSelectedIssuesAccessible(Operation.DELETE))) {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandTypeCell.You_do_not_have_permissions_to_delete_selected_issues");
      } else if (isNotAloneDeleteCommand()) {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandTypeCell.Delete_command_should_be_executed_alone");
      } else if (getContext().containsDrafts()) {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandTypeCell.Delete_command_cannot_be_applied_to_draft_issue_Use_Clear_draft_instead");
      }
    } else {
      Entity unremoveableField;
      if (!(EntityOperations.equals(unremoveableField = getUnremovableField(), null))) {
        // The message gets the field's name presentation and the project's name; a missing project
        // name falls back to IssueFolderImpl.getNullName().
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandTypeCell.Field_{0}_cannot_be_empty_in_project_{1}", new Object[]{((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(unremoveableField, "prototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(unremoveableField, "prototype")), PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(unremoveableField, "project"), "name", String.class, IssueFolderImpl.getNullName())});
      }
    }

    return super.getText();
  }

  /**
   * CommandList.hasDeleteIssueCommand relies on this to detect a delete command.
   */
  public boolean isDeleteIssueCommandTypeCell() {
    return isPredefinedCommand(PredefinedCommandType.delete);
  }

  /**
   * False for link types, whose predefined value is null.
   */
  private boolean isPredefinedCommand(PredefinedCommandType type) {
    return commandType.isPredefined() && commandType.getPredefinedCommandType() == type;
  }

  /**
   * Example: "delete" alone gives false, and "delete" plus a command with an executor gives true.
   * Commands without an executor and this cell's own command are ignored.
   */
  private boolean isNotAloneDeleteCommand() {
    ICommandList commandList = getCommand().getCommandList();
    for (ICommand command : Sequence.fromIterable(commandList.getCommands())) {
      if (command != getCommand() && command.getCommandExecutor() != null) {
        return true;
      }
    }
    return false;
  }

  /**
   * Only remove commands on a field with a custom field prototype are checked. The selected
   * projects are scanned in order, and the first project custom field whose canBeEmpty is false is
   * returned, or null if there is none.
   */
  private Entity getUnremovableField() {
    if (commandType.isPredefined() && commandType.getPredefinedCommandType() == PredefinedCommandType.remove) {
      ICommandExecutor executor = command.getCommandExecutor();
      if (executor != null && executor.getField() != null) {
        Entity prototype = executor.getField().getCustomFieldPrototype();
        if (!(EntityOperations.equals(prototype, null))) {
          for (Entity project : Sequence.fromIterable(getContext().getSelectedProjects())) {
            Entity pcf = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getProjectCustomField(project, prototype);
            // Example: with two selected projects where only the second disallows empty values,
            // the second project's field is returned.
            if (!((Boolean) PrimitiveAssociationSemantics.get(pcf, "canBeEmpty", Boolean.class, null))) {
              return pcf;
            }
          }
        }
      }
      return null;
    } else {
      return null;
    }
  }
}

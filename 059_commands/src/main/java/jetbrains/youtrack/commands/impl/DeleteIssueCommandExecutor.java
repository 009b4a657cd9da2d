package jetbrains.youtrack.commands.impl;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.commands.ICommandExecutor;
import jetbrains.youtrack.core.security.Operation;

public class DeleteIssueCommandExecutor extends BaseCommandExecutor implements ICommandExecutor {

  public DeleteIssueCommandExecutor() {
  }

  public String getDebugDescription() {
    return "Delete issue(s)";
  }

  public String getPresentation() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("DeleteIssueCommandExecutor.Delete_issue_s");
  }

  public void execute(final Entity issue) {
    // An issue that is already removed is skipped quietly, so a repeated issue in the selection
    // does not fail.
    if (EntityOperations.isRemoved(issue)) {
      return;
    }
    // DELETE access is checked for each issue. Without it a SecurityException with a localized
    // message is thrown and the issue is kept.
    if (!((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(Operation.DELETE, issue)) {
      throw new SecurityException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("DeleteIssueCommandExecutor.You_don_t_have_permissions_to_delete_issue"));
    }
    ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).delete(issue);
  }
}

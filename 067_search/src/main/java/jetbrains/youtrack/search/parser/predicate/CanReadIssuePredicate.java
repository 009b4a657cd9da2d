/*
 * Decides whether a parsed value may be shown to the current user. A value tied to a project needs
 * READ_ISSUE permission in that project, and a value that wraps an issue also needs read access to
 * that issue. Values without a matching project pass.
 */
package jetbrains.youtrack.search.parser.predicate;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.parser.filterCreator.ProjectContextual;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.IFieldValue;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;

public class CanReadIssuePredicate implements IPredicate<Object> {

  private static CanReadIssuePredicate instance = new CanReadIssuePredicate();
  public CanReadIssuePredicate() {
  }
  public boolean matches(Object fieldValue) {
    if (fieldValue instanceof ProjectContextual) {
      final Entity project = ((ProjectContextual) fieldValue).getMatchingProject();
      // With no matching project there is nothing to check, so the value is accepted.
      if (!(EntityOperations.equals(project, null))) {
        // The current user comes from the "currentUser" bean on every call, so the result depends
        // on who is calling when the match runs.
        Entity currentUser = ((CurrentUserProvider) (ServiceLocator.getBean("currentUser"))).get();
        if (!((UserImpl) DnqUtils.getPersistentClassInstance(currentUser, "User")).hasPermission(Permission.READ_ISSUE, project, currentUser)) {
          return false;
        }
        if (fieldValue instanceof IFieldValue) {
          final Object filterValue = ((IFieldValue) fieldValue).getFieldValue();
          // Only issue values get the per-issue check; other field values pass once the project
          // permission holds.
          if (DnqUtils._instanceOf(filterValue, "Issue")) {
            return ((IssueImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(filterValue, "Issue"), "Issue")).isAccessible(Operation.READ, currentUser, DnqUtils.cast(filterValue, "Issue"));
          }
        }
        return true;
      }
    }
    return true;
  }

  public static CanReadIssuePredicate get() {
    return instance;
  }
}

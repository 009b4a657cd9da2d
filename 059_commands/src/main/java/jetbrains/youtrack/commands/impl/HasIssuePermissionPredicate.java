package jetbrains.youtrack.commands.impl;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.BaseIssueIdFieldValue;
import jetbrains.charisma.persistent.IssueIdProjectMatcher;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.IFieldValue;
import jetbrains.youtrack.core.security.Permission;

/**
 * Lets an issue-id value through only if the current user may read or create issues in its
 * project. Other values always pass.
 */
public class HasIssuePermissionPredicate implements IPredicate<IFieldValue> {
  public boolean matches(IFieldValue fieldValue) {
    if (fieldValue instanceof IssueIdProjectMatcher) {
      Entity project = ((IssueIdProjectMatcher) fieldValue).getProject();
      return hasPermissionForProject(project);
    } else if (fieldValue instanceof BaseIssueIdFieldValue) {
      Entity issue = ((Entity) ((BaseIssueIdFieldValue) fieldValue).getFieldValue());
      // A null issue gives a null project, which falls back to the check without a project.
      Entity project = EntityOperations.equals(issue, null) ? null : (Entity) AssociationSemantics.getToOne(issue, "project");
      return hasPermissionForProject(project);
    }
    return true;

  }

  private boolean hasPermissionForProject(Entity project) {
    Entity currentUser = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    // With a project, READ_ISSUE or CREATE_ISSUE in that project is enough. Without one, the same
    // two permissions are checked without a project.
    return (!EntityOperations.equals(project, null)) ?
        (((UserImpl) DnqUtils.getPersistentClassInstance(currentUser, "User")).hasPermission(Permission.READ_ISSUE, project, currentUser) || ((UserImpl) DnqUtils.getPersistentClassInstance(currentUser, "User")).hasPermission(Permission.CREATE_ISSUE, project, currentUser)) :
        (((UserImpl) DnqUtils.getPersistentClassInstance(currentUser, "User")).hasPermission(Permission.READ_ISSUE, currentUser) || ((UserImpl) DnqUtils.getPersistentClassInstance(currentUser, "User")).hasPermission(Permission.CREATE_ISSUE, currentUser));
  }
}

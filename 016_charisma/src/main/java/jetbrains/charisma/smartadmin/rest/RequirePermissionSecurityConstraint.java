package jetbrains.charisma.smartadmin.rest;

import jetbrains.charisma.rest.HasPermissionSecurityConstraint;
import jetbrains.exodus.entitystore.Entity;

/**
 * Checks a permission of the current user for the admin REST API: globally when no project is
 * named, else in the project with the given short name (which must exist: 404 otherwise).
 * Failing the check answers 403.
 */
public class RequirePermissionSecurityConstraint {
  public static void check(jetbrains.youtrack.core.security.Permission permission, String projectShortName) {
    Entity project = null;
    if (projectShortName != null) {
      project = EntityGetterUtil.getProject(projectShortName, true);
    }
    HasPermissionSecurityConstraint.check(permission, project);
  }
}

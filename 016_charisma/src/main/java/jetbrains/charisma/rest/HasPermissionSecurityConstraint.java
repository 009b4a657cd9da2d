/*
 * Enforces one given permission for the current user, either globally or inside one project. With
 * no project, check() asks the persistent User class about the permission alone; with a project,
 * it passes the project too. Either failure throws a forbidden error whose message names the
 * permission in its lowercased humanized form.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;

public class HasPermissionSecurityConstraint {
  public static void check(Permission permission, Entity project) {
    // A project that compares equal to null picks the global check, so callers pass null to test
    // an application-wide permission.
    if (EntityOperations.equals(project, null)) {
      if (!((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(permission, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
        String message = String.format("You have no permission to %s.", permission.getLowercasedHumanizedName());
        throw new ForbiddenException(message);
      }
    } else {
      if (!((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(permission, project, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
        // The project's shortName is read with a null default, so a project without one appears as
        // "null" in the message.
        String message = String.format("In project %s you have no permission to %s.", PrimitiveAssociationSemantics.get(project, "shortName", String.class, null), permission.getLowercasedHumanizedName());
        throw new ForbiddenException(message);
      }
    }
  }
}

package jetbrains.charisma.smartadmin.rest;

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Passes when the project (by short name) has the field and the current user may read it;
 * an unknown project or field answers 404, an unreadable field 403.
 */
public class RequireReadPermissionToProjectFieldSecurityConstraint {
  public static void check(String projectShortName, String fieldName) {
    Entity field = EntityGetterUtil.getField(EntityGetterUtil.getProject(projectShortName, true), fieldName, true);
    if (!((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).isReadAccessible(field)) {
      throw new ForbiddenException("You have no permission to read field " + fieldName + " in project " + projectShortName + ".");
    }
  }
}

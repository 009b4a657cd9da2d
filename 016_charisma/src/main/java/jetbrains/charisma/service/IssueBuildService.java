package jetbrains.charisma.service;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.plugins.SuppliedField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * The "Fixed in build" field of issues (the supplied field "issueFixBuild", whose values are the
 * builds of a builds bundle).
 */
public class IssueBuildService {
  private IssueBuildService() {
  }

  private static Entity projectField(Entity project) {
    return ((SuppliedField) ServiceLocator.getBean("issueFixBuild")).getProjectField(project);
  }

  /**
   * Whether the project has the field and the current user may read the builds of its bundle, so
   * that a build can be found by its name.
   */
  public static boolean isFixedInBuildBundleAccessible(Entity project) {
    Entity field = projectField(project);
    if (EntityOperations.equals(field, null)) {
      return false;
    }
    Entity bundle = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getBundle(field);
    return !EntityOperations.equals(bundle, null) && ((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).isReadAccessible(bundle);
  }

  /**
   * Sets the build the issue was fixed in, by its name, when the builds can be read and the user
   * may change the field of the issue. A name that is no build of the bundle fails the constraints.
   */
  public static void setFixedInBuild(Entity issue, String build, boolean bundleAccessible) {
    if (!bundleAccessible) {
      return;
    }
    Entity field = projectField(AssociationSemantics.getToOne(issue, "project"));
    if (EntityOperations.equals(field, null)) {
      return;
    }
    ProjectCustomFieldImpl fieldImpl = (ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField");
    if (fieldImpl.isWriteAccessible(issue, field)) {
      fieldImpl.setValueString(issue, build, field);
    }
  }
}

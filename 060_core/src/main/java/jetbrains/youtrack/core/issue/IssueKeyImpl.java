package jetbrains.youtrack.core.issue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A key an issue had in a project it was moved out of (an entry of the issue's projectTrace): the
 * project and the issue's number there, so the old id (e.g. "ABC-12") still finds the issue and
 * the number stays taken.
 */
public class IssueKeyImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "IssueKey";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(Entity project, Long numberInProject, String __desiredEntityType__) {
    Entity key = super._constructor(__desiredEntityType__);
    DirectedAssociationSemantics.setToOne(key, "project", project);
    PrimitiveAssociationSemantics.set(key, "numberInProject", numberInProject, Long.class);
    return key;
  }

  /**
   * Appends the id the key stands for: the project's short name, '-', and the number ("???" for
   * a number that is not positive).
   */
  public void appendId(StringBuilder builder, Entity key) {
    builder.append(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(key, "project"), "shortName", String.class, null));
    builder.append('-');
    Long numberInProject = PrimitiveAssociationSemantics.get(key, "numberInProject", Long.class, null);
    if (numberInProject == null || numberInProject <= 0) {
      builder.append("???");
    } else {
      builder.append(numberInProject.longValue());
    }
  }

  public String getId(Entity key) {
    StringBuilder builder = new StringBuilder();
    appendId(builder, key);
    return builder.toString();
  }

  public static Entity constructor(Entity project, Long numberInProject) {
    return ((IssueKeyImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(project, numberInProject, __ENTITY_TYPE__);
  }
}

package jetbrains.youtrack.core.persistent;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A user's pin of a project: at most one per user and project, whose pinned flag says whether the
 * project is pinned for the user.
 */
public class ProjectPinImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "ProjectPin";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(Entity user, Entity project, String __desiredEntityType__) {
    Entity pin = super._constructor(__desiredEntityType__);
    DirectedAssociationSemantics.setToOne(pin, "user", user);
    DirectedAssociationSemantics.setToOne(pin, "project", project);
    PrimitiveAssociationSemantics.set(pin, "pinned", false, Boolean.class);
    return pin;
  }

  /**
   * True only when the user has a pin of the project whose flag is set.
   */
  public static boolean isPinned(Entity user, Entity project) {
    Entity pin = findPin(user, project);
    return !EntityOperations.equals(pin, null) && Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(pin, "pinned", Boolean.class, null));
  }

  /**
   * Sets the flag of the user's pin of the project, creating the pin when there is none.
   */
  public static void setPinned(Entity user, Entity project, Boolean value) {
    Entity pin = findPin(user, project);
    if (EntityOperations.equals(pin, null)) {
      pin = constructor(user, project);
    }
    PrimitiveAssociationSemantics.set(pin, "pinned", value, Boolean.class);
  }

  private static Entity findPin(Entity user, Entity project) {
    return QueryOperations.getFirst(QueryOperations.query(null, __ENTITY_TYPE__, new And(new LinkEqual("user", user), new LinkEqual("project", project))));
  }

  public static Entity constructor(Entity user, Entity project) {
    return ((ProjectPinImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(user, project, __ENTITY_TYPE__);
  }
}

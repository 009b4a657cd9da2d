package jetbrains.charisma.authentication;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * The persistent class of "BaseUserData": what an authentication module keeps about one user
 * (linked as "user").
 */
public class BaseUserDataImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "BaseUserData";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Gives the data to another user (when users are merged).
   */
  public void reassign(Entity user, Entity entity) {
    DirectedAssociationSemantics.setToOne(entity, "user", user);
  }
}

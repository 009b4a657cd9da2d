package jetbrains.youtrack.imports.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistence.user.SuperUserImpl;
import jetbrains.charisma.persistence.user.SystemUserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * The user that import scripts run as ("importUser" bean): a super user of its own entity type, so
 * changes made by imports pass every permission check and can be told apart from users' changes.
 */
public class ImportUserImpl extends SuperUserImpl {
  private static String __ENTITY_TYPE__ = "ImportUser";

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * A new import user, with a system login and a random password, as the system users get.
   */
  public static Entity constructor() {
    Entity e = ((ImportUserImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
    PrimitiveAssociationSemantics.set(e, "login", SystemUserImpl.getSystemUserName(), String.class);
    PrimitiveAssociationSemantics.setHashed(e, "password", SystemUserImpl.getSystemUserPassword());
    return e;
  }
}

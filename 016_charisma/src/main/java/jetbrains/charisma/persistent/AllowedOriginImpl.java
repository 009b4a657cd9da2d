package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * One origin allowed to call the REST API from a browser (cross-origin), kept in the
 * "allowedOrigins" of the REST settings.
 */
public class AllowedOriginImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "AllowedOrigin";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String origin, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "origin", origin, String.class);
    return entity;
  }

  public static Entity constructor(String origin) {
    return ((AllowedOriginImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(origin, __ENTITY_TYPE__);
  }
}

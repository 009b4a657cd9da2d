package jetbrains.charisma.links.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * The record that a link type existed: when a link type is deleted, its name and association
 * names are kept in a "RemovedIssueLinkPrototype", so the issue history can still name the links
 * that were stored under them.
 */
public class RemovedIssueLinkPrototypeImpl extends AbstractIssueLinkPrototypeImpl {
  private static String __ENTITY_TYPE__ = "RemovedIssueLinkPrototype";

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(Entity removedPrototype, String _entityType_) {
    Entity e = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(e, "name", PrimitiveAssociationSemantics.get(removedPrototype, "name", String.class, null), String.class);
    PrimitiveAssociationSemantics.set(e, "sourceToTargetAssociationName", PrimitiveAssociationSemantics.get(removedPrototype, "sourceToTargetAssociationName", String.class, null), String.class);
    PrimitiveAssociationSemantics.set(e, "targetToSourceAssociationName", PrimitiveAssociationSemantics.get(removedPrototype, "targetToSourceAssociationName", String.class, null), String.class);
    return e;
  }

  /**
   * Records the given link type, which is about to be removed.
   */
  public static Entity constructor(Entity removedPrototype) {
    return ((RemovedIssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(removedPrototype, __ENTITY_TYPE__);
  }
}

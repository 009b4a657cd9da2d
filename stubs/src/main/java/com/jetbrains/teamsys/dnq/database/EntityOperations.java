// Stand-in for the Xodus-DNQ runtime (not served by any reachable registry), written from the project's callers.
package com.jetbrains.teamsys.dnq.database;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/** The entity operations of the MPS-generated code. */
public class EntityOperations {
  private EntityOperations() {
  }

  /** Same entity (by id), with null equal only to null. */
  public static boolean equals(Object a, Object b) {
    if (a == b) {
      return true;
    }
    if (a == null || b == null) {
      return false;
    }
    if (a instanceof Entity && b instanceof Entity) {
      return ((Entity) a).getId().equals(((Entity) b).getId());
    }
    return a.equals(b);
  }

  public static boolean isRemoved(Entity e) {
    if (e == null) {
      return true;
    }
    if (e instanceof TransientEntity) {
      return ((TransientEntity) e).isRemoved();
    }
    return false;
  }

  public static boolean isNew(Entity e) {
    return e instanceof TransientEntity && ((TransientEntity) e).isNew();
  }

  public static boolean hasChanges(Entity e) {
    return e instanceof TransientEntity && ((TransientEntity) e).hasChanges();
  }

  public static boolean hasChanges(Entity e, String property) {
    return e instanceof TransientEntity && ((TransientEntity) e).hasChanges(property);
  }

  /** Whether any of the properties (or links) changed in the session. */
  public static boolean hasChanges(Entity e, String[] properties) {
    if (!(e instanceof TransientEntity)) {
      return false;
    }
    for (String p : properties) {
      if (((TransientEntity) e).hasChanges(p)) {
        return true;
      }
    }
    return false;
  }

  public static boolean hasChangesExcepting(Entity e, String[] properties) {
    return e instanceof TransientEntity && ((TransientEntity) e).hasChangesExcepting(properties);
  }

  /** Removes the entity (and what the model cascades to) in its session. */
  public static void remove(Entity e) {
    if (e == null || isRemoved(e)) {
      return;
    }
    e.delete();
  }

  public static void remove(Entity e, boolean callDestructorsPhase) {
    remove(e);
  }

  static TransientEntity reattach(Entity e) {
    return (TransientEntity) DnqUtils.reattach(e);
  }
}

/*
 * Handler for CustomFieldCondition entities that registers itself under that type name when run()
 * is called.
 */
package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CustomFieldConditionImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "CustomFieldCondition";


  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * A null entity gives a NullPointerException and any other entity an
   * UnsupportedOperationException, so visibility is decided only where this method is overridden.
   */
  public boolean isVisibleInIssue(final Entity issue, final Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    } else {
      throw new UnsupportedOperationException("Abstract method called.");
    }
  }
}

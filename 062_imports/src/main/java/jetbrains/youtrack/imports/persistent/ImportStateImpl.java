/*
 * Defines the two import end states, FINISHED and FAILED, as enum constants of the ImportState
 * type. run registers both the class instance and the enum container under that type, which lets a
 * constant be turned into its entity; PersistentEvalStatusAdapter does this with FINISHED.get()
 * and FAILED.get() to set an import's state and to test it.
 */
package jetbrains.youtrack.imports.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent enum for the "ImportState" entity type: how the last run of an import ended,
 * finished or failed.
 */
public class ImportStateImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "ImportState";
  /**
   * getAll lists FINISHED then FAILED; the container refers to no other enums and has no static
   * variables to set up.
   */
  public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
    public final EnumConst[] getAll() {
      return new EnumConst[]{ImportStateImpl.FINISHED, ImportStateImpl.FAILED};
    }

    public final EnumConst.Container[] getReferencedEnums() {
      return new EnumConst.Container[]{};
    }

    @Override
    public void initStaticVariables() {
    }
  };
  public static final EnumConst FINISHED = new EnumConst("FINISHED", __ENTITY_TYPE__, __CONTAINER__) {
    // Empty: a constant carries nothing beyond its stored name.
    public final void update(final Entity entity) {
    }
  };
  public static final EnumConst FAILED = new EnumConst("FAILED", __ENTITY_TYPE__, __CONTAINER__) {
    public final void update(final Entity entity) {
    }
  };

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
  }

  @Override
  public String getDisplayName(Entity thisEntity) {
    // The display name is the stored constant name, e.g. "FAILED", or null when that property is
    // unset.
    return (String) PrimitiveAssociationSemantics.get(thisEntity, EnumConst.ENUM_CONST_NAME_PROPERTY, String.class, null);
  }
}

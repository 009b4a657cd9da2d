/*
 * Defines the three DetailLevel enum constants, each of which writes its ordinal (0, 1 or 2) to
 * the entity's "ordinal" property when updated. run() registers this instance and the constant
 * container with DnqUtils under the "DetailLevel" type, which must happen before the type is
 * looked up through DnqUtils. getOrdinal reads the stored ordinal back.
 */
package jetbrains.charisma.smartui.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent enum for the "DetailLevel" entity type: how much of each issue a list shows, the
 * summary only, the summary with the fields (properties), or also the description.
 */
public class DetailLevelImpl extends BasePersistentClassImpl {
  /**
   * Declared before the constants, so it is already set when their initializers read it; placed
   * after them it would still be null there.
   */
  private static String __ENTITY_TYPE__ = "DetailLevel";
  public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
    // Lists the constants in ordinal order; the enum references no other enums and has no static
    // variables to set up.
    public final EnumConst[] getAll() {
      return new EnumConst[]{DetailLevelImpl.SUMMARY, DetailLevelImpl.PROPERTIES, DetailLevelImpl.DESCRIPTION};
    }

    public final EnumConst.Container[] getReferencedEnums() {
      return new EnumConst.Container[]{};
    }

    @Override
    public void initStaticVariables() {
    }
  };
  /**
   * Each constant's update stores only its ordinal; SUMMARY 0, PROPERTIES 1, DESCRIPTION 2.
   */
  public static final EnumConst SUMMARY = new EnumConst("SUMMARY", __ENTITY_TYPE__, __CONTAINER__) {
    public final void update(final Entity entity) {
      updateConstructor(entity, 0);
    }
  };
  public static final EnumConst PROPERTIES = new EnumConst("PROPERTIES", __ENTITY_TYPE__, __CONTAINER__) {
    public final void update(final Entity entity) {
      updateConstructor(entity, 1);
    }
  };
  public static final EnumConst DESCRIPTION = new EnumConst("DESCRIPTION", __ENTITY_TYPE__, __CONTAINER__) {
    public final void update(final Entity entity) {
      updateConstructor(entity, 2);
    }
  };

  public DetailLevelImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
  }

  @Override
  public String getDisplayName(Entity thisEntity) {
    // The display name is the stored constant name, for example "SUMMARY".
    return (String) PrimitiveAssociationSemantics.get(thisEntity, EnumConst.ENUM_CONST_NAME_PROPERTY, String.class, null);
  }

  /**
   * The levels in order of the detail shown (0 summary, 1 properties, 2 description).
   */
  public int getOrdinal(Entity thisEntity) {
    Integer ordinal = (Integer) PrimitiveAssociationSemantics.get(thisEntity, "ordinal", Integer.class, null);
    // An entity with no stored ordinal reads as 0, the same as SUMMARY.
    return ordinal == null ? 0 : ordinal;
  }

  private static void updateConstructor(final Entity enumConst, int ordinal) {
    PrimitiveAssociationSemantics.set(enumConst, "ordinal", ordinal, Integer.class);
  }
}

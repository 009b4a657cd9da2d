/*
 * Defines a persistent enum of entity type "NamedRange" with eight named period constants
 * (this/last week, month and year, plus today and yesterday) for the DNQ runtime. Every constant
 * is bound to the same entity type and the shared container, which lists all eight for
 * enumeration. run() registers this class and the container under the entity type, and
 * getDisplayName reads a constant's name back from its stored entity.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class NamedRangeImpl extends BasePersistentClassImpl {

  /**
   * Declared before the constants because their initializers read it, and static fields initialize
   * in textual order.
   */
  private static String __ENTITY_TYPE__ = "NamedRange";
  /**
   * getAll reads the constant fields only when called, so referencing them before they are
   * initialized here is harmless; no other enums are referenced and there are no extra statics to
   * initialize.
   */
  public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
    public final EnumConst[] getAll() {
      return new EnumConst[]{NamedRangeImpl.THIS_WEEK, NamedRangeImpl.THIS_MONTH, NamedRangeImpl.THIS_YEAR, NamedRangeImpl.LAST_WEEK, NamedRangeImpl.LAST_MONTH, NamedRangeImpl.LAST_YEAR, NamedRangeImpl.TODAY, NamedRangeImpl.YESTERDAY};
    }

    public final EnumConst.Container[] getReferencedEnums() {
      return new EnumConst.Container[]{};
    }

    @Override
    public void initStaticVariables() {
    }
  };
  /**
   * Every constant's update delegates to updateConstructor, which is empty, so updating an entity
   * for a constant writes no extra properties.
   */
  public static final EnumConst THIS_WEEK = new EnumConst("THIS_WEEK", __ENTITY_TYPE__, __CONTAINER__) {
    public final void update(final Entity entity) {
      updateConstructor(entity);
    }
  };
  public static final EnumConst THIS_MONTH = new EnumConst("THIS_MONTH", __ENTITY_TYPE__, __CONTAINER__) {
    public final void update(final Entity entity) {
      updateConstructor(entity);
    }
  };
  public static final EnumConst THIS_YEAR = new EnumConst("THIS_YEAR", __ENTITY_TYPE__, __CONTAINER__) {
    public final void update(final Entity entity) {
      updateConstructor(entity);
    }
  };
  public static final EnumConst LAST_WEEK = new EnumConst("LAST_WEEK", __ENTITY_TYPE__, __CONTAINER__) {
    public final void update(final Entity entity) {
      updateConstructor(entity);
    }
  };
  public static final EnumConst LAST_MONTH = new EnumConst("LAST_MONTH", __ENTITY_TYPE__, __CONTAINER__) {
    public final void update(final Entity entity) {
      updateConstructor(entity);
    }
  };
  public static final EnumConst LAST_YEAR = new EnumConst("LAST_YEAR", __ENTITY_TYPE__, __CONTAINER__) {
    public final void update(final Entity entity) {
      updateConstructor(entity);
    }
  };
  public static final EnumConst TODAY = new EnumConst("TODAY", __ENTITY_TYPE__, __CONTAINER__) {
    public final void update(final Entity entity) {
      updateConstructor(entity);
    }
  };
  public static final EnumConst YESTERDAY = new EnumConst("YESTERDAY", __ENTITY_TYPE__, __CONTAINER__) {
    public final void update(final Entity entity) {
      updateConstructor(entity);
    }
  };
  private static final String CLASS_SIMPLE_NAME = "NamedRange";

  public NamedRangeImpl() {
  }

  public void run() {
    // Registers both this class instance and the container under "NamedRange", so lookups by that
    // entity type can find them.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
  }

  @Override
  public String getDisplayName(Entity thisEntity) {
    // The superclass result is discarded; the value returned comes only from the
    // "__ENUM_CONST_NAME__" string property of the entity.
    super.getDisplayName(thisEntity);
    return (String) PrimitiveAssociationSemantics.get(thisEntity, "__ENUM_CONST_NAME__", String.class, null);
  }

  private static void updateConstructor(final Entity enumConst) {
  }
}

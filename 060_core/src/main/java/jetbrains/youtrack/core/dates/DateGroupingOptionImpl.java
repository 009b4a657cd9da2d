package jetbrains.youtrack.core.dates;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent enum of the periods dated values can be grouped by: day, week, month or year.
 */
public class DateGroupingOptionImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "DateGroupingOption";
  /**
   * getAll lists every constant; add new constants here too or they are not part of the enum.
   */
  public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
    public final EnumConst[] getAll() {
      return new EnumConst[]{
        DateGroupingOptionImpl.DAY,
        DateGroupingOptionImpl.WEEK,
        DateGroupingOptionImpl.MONTH,
        DateGroupingOptionImpl.YEAR
      };
    }
    public final EnumConst.Container[] getReferencedEnums() {
      return new EnumConst.Container[]{};
    }
    public void initStaticVariables() {
    }
  };
  public static final EnumConst DAY = new EnumConst("DAY", "DateGroupingOption", __CONTAINER__) {
    public final void update(final Entity entity) {
      updateConstructor("day", entity);
    }
  };
  public static final EnumConst WEEK = new EnumConst("WEEK", "DateGroupingOption", __CONTAINER__) {
    public final void update(final Entity entity) {
      updateConstructor("week", entity);
    }
  };
  public static final EnumConst MONTH = new EnumConst("MONTH", "DateGroupingOption", __CONTAINER__) {
    public final void update(final Entity entity) {
      updateConstructor("month", entity);
    }
  };
  public static final EnumConst YEAR = new EnumConst("YEAR", "DateGroupingOption", __CONTAINER__) {
    public final void update(final Entity entity) {
      updateConstructor("year", entity);
    }
  };

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
  }

  /**
   * Shows the stored constant name.
   */
  public String getDisplayName(final Entity entity) {
    return PrimitiveAssociationSemantics.<String>get(entity, "__ENUM_CONST_NAME__", String.class, null);
  }

  /**
   * Writes only on a new entity, so existing stored rows keep their name.
   */
  private static void updateConstructor(final String name, final Entity entity) {
    if (EntityOperations.isNew(entity)) {
      PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
    }
  }
}

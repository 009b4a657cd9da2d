package jetbrains.youtrack.api.events;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent enum of the kinds of issue events (Event.getType()).
 */
public class EventTypeImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "EventType";
  /**
   * getAll lists every constant; add new constants here too or they are not part of the enum.
   */
  public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
    public final EnumConst[] getAll() {
      return new EnumConst[]{
        EventTypeImpl.ADD
      };
    }
    public final EnumConst.Container[] getReferencedEnums() {
      return new EnumConst.Container[]{};
    }
    public void initStaticVariables() {
    }
  };
  /**
   * Something (an issue, a comment, a link) was added.
   */
  public static final EnumConst ADD = new EnumConst("ADD", "EventType", __CONTAINER__) {
    public final void update(final Entity entity) {
      // the constant is identified by its stored name alone
    }
  };

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
  }
}

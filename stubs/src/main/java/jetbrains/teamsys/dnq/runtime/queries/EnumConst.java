// Stand-in for the Xodus-DNQ runtime (not served by any reachable registry), written from the project's callers.
package jetbrains.teamsys.dnq.runtime.queries;

import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A constant of a persistent enum: an entity of the enum's type marked with the constant's name.
 * get() finds it in the current session, creating it (and letting update() fill it) if missing.
 */
public abstract class EnumConst {
  public static final String ENUM_CONST_NAME_PROPERTY = "__ENUM_CONST_NAME__";
  private final String name;
  private final String entityType;
  private final Container container;

  public EnumConst(String name, String entityType, Container container) {
    this.name = name;
    this.entityType = entityType;
    this.container = container;
  }

  public String getName() {
    return name;
  }

  public String getEntityType() {
    return entityType;
  }

  public Container getContainer() {
    return container;
  }

  /** Fills a (new) constant entity. */
  public abstract void update(Entity entity);

  public Entity get() {
    Entity found = QueryOperations.getFirst(QueryOperations.<Entity>query(null, entityType, new PropertyEqual(ENUM_CONST_NAME_PROPERTY, name)));
    if (found != null) {
      return found;
    }
    TransientStoreSession session = DnqUtils.getCurrentTransientSession();
    if (session == null) {
      throw new IllegalStateException("There is no transient session to read enum constant " + entityType + "." + name);
    }
    Entity entity = session.newEntity(entityType);
    entity.setProperty(ENUM_CONST_NAME_PROPERTY, name);
    update(entity);
    return entity;
  }

  @Override
  public String toString() {
    return entityType + "." + name;
  }

  /** All constants of one enum. */
  public static abstract class Container {
    public abstract EnumConst[] getAll();

    public abstract Container[] getReferencedEnums();

    public abstract void initStaticVariables();

    /** Makes sure every constant exists in the current session. */
    public void init() {
      for (Container c : getReferencedEnums()) {
        c.init();
      }
      initStaticVariables();
      for (EnumConst c : getAll()) {
        c.get();
      }
    }
  }
}

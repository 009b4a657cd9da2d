// Stand-in for the Xodus-DNQ runtime (not served by any reachable registry), written from the project's callers.
package com.jetbrains.teamsys.dnq.database;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * The base of the classes that MPS generates for the persistent entity types. An instance is
 * registered per type (run()), and its methods get the entity they work on as last argument.
 */
public abstract class BasePersistentClassImpl implements Runnable, EntityLifecycle {

  /** Creates an entity of the type in the current session. */
  protected Entity _constructor(String _entityType_) {
    TransientStoreSession session = DnqUtils.getCurrentTransientSession();
    if (session == null) {
      throw new IllegalStateException("There is no transient session to create " + _entityType_ + " in");
    }
    return session.newEntity(_entityType_);
  }

  /** Creates an entity of the type through the class's own default constructor (_constructor), as XdEntityType.new does. */
  public final Entity construct(String entityType) {
    return _constructor(entityType);
  }

  /** Runs before the entity is removed; subclasses clean up what the entity owns. */
  public void destructor(Entity entity) {
  }

  /** Runs on each flush that saves changes of the entity; subclasses set derived values. */
  public void executeBeforeFlushTrigger(Entity entity) {
  }

  /** Decides for the properties registered as "required if" whether the entity needs them. */
  public boolean isPropertyRequired(String name, Entity entity) {
    return false;
  }

  public String getDisplayName(Entity entity) {
    return entity == null ? "" : entity.getType() + "[" + entity.toIdString() + "]";
  }

  public IncomingLinkViolation createIncomingLinkViolation(String linkName) {
    return new IncomingLinkViolation(linkName);
  }

  public static Set<String> buildSet(String[] names) {
    return names == null ? new HashSet<String>() : new HashSet<String>(Arrays.asList(names));
  }

  // ---- EntityLifecycle

  @Override
  public void beforeFlush(Entity entity) {
    executeBeforeFlushTrigger(entity);
  }

  @Override
  public void beforeRemove(Entity entity) {
    destructor(entity);
  }

  @Override
  public Boolean requiresProperty(String name, Entity entity) {
    return isPropertyRequired(name, entity);
  }
}

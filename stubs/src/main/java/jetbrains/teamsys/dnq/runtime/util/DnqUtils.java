// Stand-in for the Xodus-DNQ runtime (not served by any reachable registry), written from the project's callers.
package jetbrains.teamsys.dnq.runtime.util;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.PersistentEntityId;
import jetbrains.exodus.entitystore.StoreTransaction;
import jetbrains.exodus.query.metadata.EntityMetaData;
import jetbrains.exodus.query.metadata.ModelMetaData;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The entry points of the MPS-generated code: the transient store and the thread's session, the
 * registered class of each entity type, type checks and casts, and find-or-create.
 */
public class DnqUtils {
  private static final Map<String, BasePersistentClassImpl> PERSISTENT_CLASSES = new ConcurrentHashMap<String, BasePersistentClassImpl>();
  private static final Map<String, EnumConst.Container> ENUM_CONTAINERS = new ConcurrentHashMap<String, EnumConst.Container>();
  private static volatile TransientEntityStore transientStore;
  private static final ThreadLocal<TransientEntityStore> THREAD_STORE = new ThreadLocal<TransientEntityStore>();

  private DnqUtils() {
  }

  /** Makes the store the one the static API works on (the last one created). */
  public static void setTransientStore(TransientEntityStore store) {
    transientStore = store;
  }

  /**
   * Binds the store to the current thread: there the static API works on it (instead of the last
   * one created) until another is bound; null unbinds. Returns the store bound before, if any.
   */
  public static TransientEntityStore bindThreadStore(TransientEntityStore store) {
    TransientEntityStore previous = THREAD_STORE.get();
    if (store == null) {
      THREAD_STORE.remove();
    } else {
      THREAD_STORE.set(store);
    }
    return previous;
  }

  /** The store bound to the current thread, or null. */
  public static TransientEntityStore getThreadBoundStore() {
    return THREAD_STORE.get();
  }

  public static TransientEntityStore getTransientStore() {
    TransientEntityStore bound = THREAD_STORE.get();
    if (bound != null) {
      return bound;
    }
    if (transientStore == null) {
      throw new IllegalStateException("No transient entity store was created");
    }
    return transientStore;
  }

  public static TransientStoreSession getCurrentTransientSession() {
    TransientEntityStore bound = THREAD_STORE.get();
    TransientEntityStore store = bound != null ? bound : transientStore;
    return store == null ? null : store.getThreadSession();
  }

  @NotNull
  public static TransientStoreSession beginTransientSession() {
    return getTransientStore().beginSession();
  }

  @Nullable
  public static StoreTransaction getCurrentPersistentSession() {
    TransientStoreSession session = getCurrentTransientSession();
    return session == null ? null : session.getPersistentTransaction();
  }

  @Nullable
  public static ModelMetaData getModelMetaData() {
    return getTransientStore().getModelMetaData();
  }

  // ---- unique indexes

  /** The flushes stop checking the unique indexes (while refactorings change the data). */
  public static void removeUniquePropertyIndexes() {
    store().removeUniqueIndexes();
  }

  /** Checks the data against the unique indexes and makes the flushes check them again. */
  public static void initUniqueProperties() {
    store().initUniqueIndexes();
  }

  private static com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl store() {
    return (com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl) getTransientStore();
  }

  // ---- classes of the entity types

  public static <T extends BasePersistentClassImpl> void setPersistentClassInstance(@NotNull String entityType, @NotNull T instance) {
    PERSISTENT_CLASSES.put(entityType, instance);
  }

  public static void setPersistentEnumContainer(@NotNull String entityType, @NotNull EnumConst.Container container) {
    ENUM_CONTAINERS.put(entityType, container);
  }

  /** The containers of every persistent enum registered so far. */
  public static java.util.Collection<EnumConst.Container> getPersistentEnumContainers() {
    return ENUM_CONTAINERS.values();
  }

  @Nullable
  public static EnumConst.Container getPersistentEnumContainer(@NotNull String entityType) {
    return ENUM_CONTAINERS.get(entityType);
  }

  @Nullable
  public static BasePersistentClassImpl findPersistentClassInstance(@NotNull String entityType) {
    return PERSISTENT_CLASSES.get(entityType);
  }

  /**
   * The class registered for the entity's own type (or its nearest super type that has one); with
   * no entity, the class registered for the given type.
   */
  @SuppressWarnings("unchecked")
  public static <T> T getPersistentClassInstance(@Nullable Entity entity, @NotNull String entityType) {
    if (entity != null) {
      ModelMetaData mmd = transientStore == null ? null : transientStore.getModelMetaData();
      EntityMetaData emd = mmd == null ? null : mmd.getEntityMetaData(entity.getType());
      if (emd != null) {
        for (String t : emd.getThisAndSuperTypes()) {
          BasePersistentClassImpl instance = PERSISTENT_CLASSES.get(t);
          if (instance != null) {
            return (T) instance;
          }
        }
      } else {
        BasePersistentClassImpl instance = PERSISTENT_CLASSES.get(entity.getType());
        if (instance != null) {
          return (T) instance;
        }
      }
    }
    BasePersistentClassImpl instance = PERSISTENT_CLASSES.get(entityType);
    if (instance == null) {
      throw new IllegalStateException("No class is registered for entity type " + entityType);
    }
    return (T) instance;
  }

  // ---- types

  /** True if the entity is of the type or of one of its sub types. */
  public static boolean _instanceOf(@Nullable Object value, @NotNull String entityType) {
    if (!(value instanceof Entity)) {
      return false;
    }
    Entity entity = (Entity) value;
    if (entityType.equals(entity.getType())) {
      return true;
    }
    ModelMetaData mmd = transientStore == null ? null : transientStore.getModelMetaData();
    EntityMetaData emd = mmd == null ? null : mmd.getEntityMetaData(entity.getType());
    if (emd == null) {
      return false;
    }
    for (String t : emd.getThisAndSuperTypes()) {
      if (entityType.equals(t)) {
        return true;
      }
    }
    return emd.getInterfaceTypes() != null && emd.getInterfaceTypes().contains(entityType);
  }

  /** The entity if it is of the type, else ClassCastException. */
  @SuppressWarnings("unchecked")
  public static <T> T cast(@Nullable Object entity, @NotNull String entityType) {
    if (entity != null && !(entity instanceof Entity && _instanceOf((Entity) entity, entityType))) {
      throw new ClassCastException("Entity " + entity + " is not a " + entityType);
    }
    return (T) entity;
  }

  /** The entity if it is of the type, else null. */
  @Nullable
  public static Entity as(@Nullable Object entity, @NotNull String entityType) {
    return entity instanceof Entity && _instanceOf((Entity) entity, entityType) ? (Entity) entity : null;
  }

  // ---- ids

  @Nullable
  public static PersistentEntityId toPersistentId(@Nullable Entity entity) {
    return entity == null ? null : (PersistentEntityId) entity.getId();
  }

  /** The entity with the id in the current session, or null if there is none. */
  @Nullable
  public static Entity fromPersistentId(@Nullable EntityId id) {
    if (id == null) {
      return null;
    }
    TransientStoreSession session = getCurrentTransientSession();
    if (session == null) {
      throw new IllegalStateException("There is no transient session on the current thread");
    }
    try {
      return session.getEntity(id);
    } catch (jetbrains.exodus.entitystore.EntityRemovedInDatabaseException e) {
      return null;
    }
  }

  /** The same entity in the thread's current session. */
  @Nullable
  public static Entity reattach(@Nullable Entity entity) {
    if (entity == null) {
      return null;
    }
    TransientStoreSession session = getCurrentTransientSession();
    if (session == null) {
      return entity;
    }
    return session.newEntity(entity instanceof TransientEntity ? ((TransientEntity) entity).getPersistentEntity() : entity);
  }

  // ---- settings

  /** The persistent store's own table of named string settings. */
  private static final String SETTINGS_TABLE = ".----internal.settings----";

  /**
   * The string value of the named setting of the persistent store, read in the current
   * transaction and split at the separator into its trimmed non-empty parts; empty if unset.
   */
  @NotNull
  public static java.util.List<String> getSettingsAsStringTransactional(@NotNull String name, @NotNull String separator) {
    StoreTransaction txn = getCurrentPersistentSession();
    if (txn == null) {
      throw new IllegalStateException("There is no transient session on the current thread");
    }
    jetbrains.exodus.env.Transaction envTxn = ((jetbrains.exodus.entitystore.PersistentStoreTransaction) txn).getEnvironmentTransaction();
    jetbrains.exodus.entitystore.PersistentEntityStore persistent = getTransientStore().getPersistentStore();
    jetbrains.exodus.env.Store settings = persistent.getEnvironment().openStore(
        persistent.getName() + SETTINGS_TABLE, jetbrains.exodus.env.StoreConfig.WITHOUT_DUPLICATES, envTxn, false);
    java.util.List<String> result = new java.util.ArrayList<String>();
    if (settings == null) {
      return result;
    }
    jetbrains.exodus.ByteIterable value = settings.get(envTxn, jetbrains.exodus.bindings.StringBinding.stringToEntry(name));
    if (value == null) {
      return result;
    }
    for (String part : jetbrains.exodus.bindings.StringBinding.entryToString(value).split(java.util.regex.Pattern.quote(separator))) {
      String trimmed = part.trim();
      if (!trimmed.isEmpty()) {
        result.add(trimmed);
      }
    }
    return result;
  }

  // ---- find or create

  /** Finds the entity the query describes, or creates one and lets created() fill it. */
  public static abstract class QueryingEntityCreator {
    private final String entityType;

    public QueryingEntityCreator(String entityType) {
      this.entityType = entityType;
    }

    public String getEntityType() {
      return entityType;
    }

    public abstract Iterable<Entity> query();

    public abstract void created(@NotNull Entity entity);

    public Entity create(TransientEntityStore store) {
      TransientStoreSession session = store.getThreadSession();
      if (session == null) {
        throw new IllegalStateException("There is no transient session on the current thread");
      }
      Entity found = QueryOperations.getFirst(query());
      if (found != null) {
        return found;
      }
      Entity entity = session.newEntity(entityType);
      created(entity);
      return entity;
    }
  }

  /** The creator every generated creator starts from: all entities of the type, nothing set. */
  public static QueryingEntityCreator getEntityCreator(final String entityType, final Set<String> queriedParams) {
    return new QueryingEntityCreator(entityType) {
      @Override
      public Iterable<Entity> query() {
        return QueryOperations.queryGetAll(entityType);
      }

      @Override
      public void created(@NotNull Entity entity) {
      }
    };
  }
}

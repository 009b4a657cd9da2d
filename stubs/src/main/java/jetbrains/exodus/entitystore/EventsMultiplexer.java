// Stand-in for the Xodus-DNQ library (not served by any reachable registry), written from the project's callers.
package jetbrains.exodus.entitystore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.core.execution.JobProcessor;
import jetbrains.exodus.core.execution.ThreadJobProcessor;
import jetbrains.exodus.database.EntityChangeType;
import jetbrains.exodus.database.IEntityListener;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.TransientStoreSessionListener;
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;
import jetbrains.exodus.query.metadata.EntityMetaData;
import jetbrains.exodus.query.metadata.ModelMetaData;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the changes a session flushes into the calls of the entity listeners registered for the
 * changed entity's type (or one of its super types) or for the changed entity itself:
 * *SyncBeforeConstraints before the flush checks the constraints, *SyncAfterConstraints once they
 * passed, *Sync after the data is written (all on the flushing thread, in its session), and
 * *Async after that on the async job processor, each in a session of its own.
 */
public class EventsMultiplexer implements TransientStoreSessionListener {
  private static final Logger log = LoggerFactory.getLogger(EventsMultiplexer.class);

  private final Map<String, List<IEntityListener<?>>> typeListeners = new ConcurrentHashMap<String, List<IEntityListener<?>>>();
  private final Map<EntityId, List<IEntityListener<?>>> entityListeners = new ConcurrentHashMap<EntityId, List<IEntityListener<?>>>();
  private final JobProcessor asyncJobProcessor;
  private final boolean ownsJobProcessor;
  private volatile TransientEntityStore store;

  /** Listens to the store's flushes; the async calls run on a job processor of its own. */
  public EventsMultiplexer(@NotNull TransientEntityStore store) {
    this(store, null);
  }

  /** Listens to the store's flushes; the async calls run on the given job processor. */
  public EventsMultiplexer(@NotNull TransientEntityStore store, @Nullable JobProcessor asyncJobProcessor) {
    if (asyncJobProcessor == null) {
      asyncJobProcessor = new ThreadJobProcessor("EventsMultiplexer async listeners");
      ownsJobProcessor = true;
    } else {
      ownsJobProcessor = false;
    }
    this.asyncJobProcessor = asyncJobProcessor;
    if (asyncJobProcessor.isFinished() || ownsJobProcessor) {
      asyncJobProcessor.start();
    }
    this.store = store;
    store.addListener(this);
  }

  @NotNull
  public TransientEntityStore getStore() {
    return store;
  }

  @NotNull
  public JobProcessor getAsyncJobProcessor() {
    return asyncJobProcessor;
  }

  // ---- registration

  public void addListener(@NotNull String entityType, @NotNull IEntityListener<?> listener) {
    add(typeListeners, entityType, listener);
  }

  public void removeListener(@NotNull String entityType, @NotNull IEntityListener<?> listener) {
    remove(typeListeners, entityType, listener);
  }

  /** Listens to the changes of this one entity. */
  public void addListener(@NotNull Entity entity, @NotNull IEntityListener<?> listener) {
    add(entityListeners, entity.getId(), listener);
  }

  public void removeListener(@NotNull Entity entity, @NotNull IEntityListener<?> listener) {
    remove(entityListeners, entity.getId(), listener);
  }

  private static <K> void add(Map<K, List<IEntityListener<?>>> map, K key, IEntityListener<?> listener) {
    synchronized (map) {
      List<IEntityListener<?>> list = map.get(key);
      if (list == null) {
        list = new CopyOnWriteArrayList<IEntityListener<?>>();
        map.put(key, list);
      }
      list.add(listener);
    }
  }

  /** False if the listener was not registered under the key. */
  static <K> boolean remove(Map<K, List<IEntityListener<?>>> map, K key, IEntityListener<?> listener) {
    synchronized (map) {
      List<IEntityListener<?>> list = map.get(key);
      if (list == null || !list.remove(listener)) {
        return false;
      }
      if (list.isEmpty()) {
        map.remove(key);
      }
      return true;
    }
  }

  /** Stops the async job processor if it is this multiplexer's own, and stops listening. */
  public void close() {
    TransientEntityStore s = store;
    if (s != null) {
      s.removeListener(this);
    }
    if (ownsJobProcessor) {
      asyncJobProcessor.finish();
    }
  }

  // ---- dispatch

  private enum Phase {
    BEFORE_CONSTRAINTS, AFTER_CONSTRAINTS, SYNC, ASYNC
  }

  /** The listeners of the entity itself, then those of its type and super types. */
  private List<IEntityListener<?>> listenersOf(TransientEntity entity) {
    List<IEntityListener<?>> result = new ArrayList<IEntityListener<?>>();
    List<IEntityListener<?>> own = entityListeners.get(entity.getId());
    if (own != null) {
      result.addAll(own);
    }
    for (String type : thisAndSuperTypes(entity.getType())) {
      List<IEntityListener<?>> list = typeListeners.get(type);
      if (list != null) {
        for (IEntityListener<?> l : list) {
          if (!result.contains(l)) {
            result.add(l);
          }
        }
      }
    }
    return result;
  }

  private List<String> thisAndSuperTypes(String type) {
    ModelMetaData mmd = store == null ? null : store.getModelMetaData();
    EntityMetaData emd = mmd == null ? null : mmd.getEntityMetaData(type);
    List<String> result = new ArrayList<String>();
    result.add(type);
    if (emd != null) {
      for (String t : emd.getThisAndSuperTypes()) {
        if (!result.contains(t)) {
          result.add(t);
        }
      }
      if (emd.getInterfaceTypes() != null) {
        for (String t : emd.getInterfaceTypes()) {
          if (!result.contains(t)) {
            result.add(t);
          }
        }
      }
    }
    return result;
  }

  private boolean hasListeners() {
    return !typeListeners.isEmpty() || !entityListeners.isEmpty();
  }

  @SuppressWarnings("unchecked")
  private static void call(IEntityListener<?> listener, Phase phase, EntityChangeType type, TransientEntity old, TransientEntity current) {
    IEntityListener<Object> l = (IEntityListener<Object>) listener;
    switch (type) {
      case ADD:
        switch (phase) {
          case BEFORE_CONSTRAINTS: l.addedSyncBeforeConstraints(current); break;
          case AFTER_CONSTRAINTS: l.addedSyncAfterConstraints(current); break;
          case SYNC: l.addedSync(current); break;
          default: l.addedAsync(current);
        }
        break;
      case UPDATE:
        switch (phase) {
          case BEFORE_CONSTRAINTS: l.updatedSyncBeforeConstraints(old, current); break;
          case AFTER_CONSTRAINTS: l.updatedSyncAfterConstraints(old, current); break;
          case SYNC: l.updatedSync(old, current); break;
          default: l.updatedAsync(old, current);
        }
        break;
      default:
        switch (phase) {
          case BEFORE_CONSTRAINTS: l.removedSyncBeforeConstraints(current); break;
          case AFTER_CONSTRAINTS: l.removedSyncAfterConstraints(current); break;
          case SYNC: l.removedSync(current); break;
          default: l.removedAsync(current);
        }
    }
  }

  /** Calls every listener of every change; the first exception a listener throws ends the flush. */
  private void fireSync(Phase phase, @Nullable Set<TransientEntityChange> changes) {
    if (changes == null || !hasListeners()) {
      return;
    }
    for (TransientEntityChange c : changes) {
      TransientEntity entity = c.getTransientEntity();
      List<IEntityListener<?>> listeners = listenersOf(entity);
      if (listeners.isEmpty()) {
        continue;
      }
      TransientEntity old = c.getChangeType() == EntityChangeType.UPDATE ? c.getSnapshotEntity() : null;
      for (IEntityListener<?> l : listeners) {
        call(l, phase, c.getChangeType(), old, entity);
      }
    }
  }

  @Override
  public void beforeFlushBeforeConstraints(@NotNull TransientStoreSession session, @Nullable Set<TransientEntityChange> changedEntities) {
    fireSync(Phase.BEFORE_CONSTRAINTS, changedEntities);
  }

  @Override
  public void beforeFlushAfterConstraints(@NotNull TransientStoreSession session, @Nullable Set<TransientEntityChange> changedEntities) {
    fireSync(Phase.AFTER_CONSTRAINTS, changedEntities);
  }

  @Override
  public void flushed(@NotNull TransientStoreSession session, @Nullable Set<TransientEntityChange> changedEntities) {
    fireSync(Phase.SYNC, changedEntities);
    queueAsync(changedEntities);
  }

  /** A failed flush wrote nothing, so there is nothing to tell the listeners. */
  @Override
  public void afterConstraintsFail(@NotNull TransientStoreSession session, @NotNull Set<DataIntegrityViolationException> exceptions) {
  }

  /**
   * What the async listeners get is taken now, while the flush's changes are known: the old state
   * and the changes travel with the snapshot, a removed entity is passed as its last state.
   */
  private void queueAsync(@Nullable Set<TransientEntityChange> changes) {
    if (changes == null || !hasListeners()) {
      return;
    }
    final List<Object[]> calls = new ArrayList<Object[]>();
    for (TransientEntityChange c : changes) {
      TransientEntity entity = c.getTransientEntity();
      List<IEntityListener<?>> listeners = listenersOf(entity);
      if (listeners.isEmpty()) {
        continue;
      }
      EntityChangeType type = c.getChangeType();
      TransientEntity old = type == EntityChangeType.ADD ? null : c.getDetachedSnapshotEntity();
      TransientEntity current = type == EntityChangeType.REMOVE ? old : entity;
      for (IEntityListener<?> l : listeners) {
        calls.add(new Object[]{l, type, old, current});
      }
    }
    if (calls.isEmpty()) {
      return;
    }
    asyncJobProcessor.queue(new Job() {
      @Override
      protected void execute() {
        for (Object[] call : calls) {
          runAsync((IEntityListener<?>) call[0], (EntityChangeType) call[1], (TransientEntity) call[2], (TransientEntity) call[3]);
        }
      }

      @Override
      public String getName() {
        return "Async entity listeners";
      }
    });
  }

  /** One async call in a session of its own: committed if the listener returns, dropped if it throws. */
  private void runAsync(IEntityListener<?> listener, EntityChangeType type, TransientEntity old, TransientEntity current) {
    TransientEntityStore s = store;
    if (s == null || !s.isOpen()) {
      return;
    }
    TransientStoreSession session = s.beginSession();
    try {
      call(listener, Phase.ASYNC, type, old, current);
      if (session.isOpened()) {
        session.commit();
      }
    } catch (Throwable t) {
      log.error("Async listener " + listener + " failed on " + type + " of " + current, t);
    } finally {
      if (session.isOpened()) {
        session.abort();
      }
    }
  }

  @Override
  public String toString() {
    return "EventsMultiplexer" + Collections.singletonList(typeListeners.keySet());
  }
}

/*
 * Orders the entities of source by the values of a property index while keeping source order among
 * entities with equal values. getRightOrder gives each source entity of type sourceTypeId, and a
 * null entry, its 1-based position. The iterator walks the index, skips ids outside that map, and
 * hands out each run of equal values through a queue ordered by position. Ids the index never
 * yields follow in source order, and each entity is reloaded and wrapped in the transient session.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.PriorityQueue;

import jetbrains.exodus.core.dataStructures.hash.HashMap;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import jetbrains.exodus.entitystore.iterate.PropertyValueIterator;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

import org.jetbrains.annotations.NotNull;

public class InMemoryStableSortIterable implements Iterable<Entity> {
  private final Iterable<Entity> source;
  @NotNull
  private final EntityIterableBase propIndex;
  private final PersistentEntityStore persistentStore;
  private final TransientEntityStore transientStore;
  private final int sourceTypeId;
  private final _FunctionTypes._void_P1_E0<? super Integer> callback;

  public InMemoryStableSortIterable(PersistentEntityStore persistentStore, TransientEntityStore transientStore, @NotNull EntityIterableBase propIndex, Iterable<Entity> source, int sourceTypeId, _FunctionTypes._void_P1_E0<? super Integer> callback) {
    this.persistentStore = persistentStore;
    this.transientStore = transientStore;
    this.propIndex = propIndex;
    this.source = source;
    this.sourceTypeId = sourceTypeId;
    this.callback = callback;
  }

  public Iterable<Entity> getSource() {
    return source;
  }

  public Iterator<Entity> iterator() {
    // Each call builds a fresh position map, so iterations are independent; the index iterator
    // must be a PropertyValueIterator for the cast to hold.
    return new StableSortIterator((PropertyValueIterator) propIndex.iterator(), transientStore.getThreadSession());
  }


  /**
   * Example: source A, X, B where X has another type gives {A:1, B:2}; other types take no
   * position, and an id seen twice keeps its later position.
   */
  @NotNull
  private Map<EntityId, Integer> getRightOrder() {
    final Map<EntityId, Integer> result = new HashMap<EntityId, Integer>();
    int position = 0;
    final Iterator<Entity> sorted = source.iterator();
    while (sorted.hasNext()) {
      final Entity entity = sorted.next();
      if (EntityOperations.equals(entity, null)) {
        ++position;
        result.put(null, position);
        continue;
      }
      final EntityId entityId = entity.getId();
      if (sourceTypeId == entityId.getTypeId()) {
        ++position;
        result.put(entityId, position);
      }
    }
    return result;
  }

  private final class StableSortIterator implements Iterator<Entity> {
    @NotNull
    private final PropertyValueIterator propertyValueIterator;
    private final Map<EntityId, Integer> rightOrder;
    private final PriorityQueue<EntityId> sameValueQueue;
    private final TransientStoreSession session;
    private EntityId nextId;
    private Comparable lastValue;
    private EntityId lastEntityId;
    private boolean hasNext;
    private boolean hasNextValid;
    private int count;

    private StableSortIterator(PropertyValueIterator propertyValueIterator, TransientStoreSession session) {
      this.propertyValueIterator = propertyValueIterator;
      this.session = session;
      // The comparator reads the rightOrder field only when ids are queued, which happens after
      // the constructor assigns it below; ids with equal values therefore come out by source
      // position.
      this.sameValueQueue = new PriorityQueue<EntityId>(4, new Comparator<EntityId>() {
        public int compare(EntityId o1, EntityId o2) {
          return rightOrder.get(o1) - rightOrder.get(o2);
        }
      });
      rightOrder = getRightOrder();
      nextId = null;
      lastValue = null;
      lastEntityId = null;
    }

    public boolean hasNext() {
      // hasNextImpl consumes queued ids and removes them from rightOrder, so its answer is cached
      // until next invalidates it.
      if (!hasNextValid) {
        hasNext = hasNextImpl();
        hasNextValid = true;
      }
      return hasNext;
    }

    public Entity next() {
      final EntityId resultId = hasNext() ? nextId : null;
      hasNextValid = false;
      callbackIfNeeded();
      // Past the end, and for the source's null entry, next returns null instead of throwing.
      if (resultId == null) {
        return null;
      }
      final Entity resultEntity = persistentStore.getEntity(resultId);
      if (EntityOperations.equals(resultEntity, null)) {
        return null;
      }
      return resultId == null ? null : session.newEntity(resultEntity);
    }

    protected boolean hasNextImpl() {
      final PriorityQueue<EntityId> sameValueQueue = this.sameValueQueue;
      final Map<EntityId, Integer> rightOrder = this.rightOrder;
      if (sameValueQueue.isEmpty()) {
        // the local copy keeps the previous group's value for comparison, the field only remembers a pending entity
        Comparable lastValue = this.lastValue;
        if (lastValue != null) {
          sameValueQueue.offer(lastEntityId);
          this.lastValue = null;
          lastEntityId = null;
        }
        while (propertyValueIterator.hasNext()) {
          final EntityId nextId = propertyValueIterator.nextId();
          if (rightOrder.containsKey(nextId)) {
            final Comparable currentValue = propertyValueIterator.currentValue();
            // Null values join the current group, and when no value is held yet the first id found
            // starts one.
            if ((currentValue == null) || (lastValue == null) || (lastValue.compareTo(currentValue) == 0)) {
              lastValue = currentValue;
              sameValueQueue.offer(nextId);
            } else {
              // An id with a different value belongs to the next group, so it is parked in the
              // fields and the scan stops. Example: index order C(1), A(1), B(2) with source A, B,
              // C yields A, C, then B.
              this.lastValue = currentValue;
              lastEntityId = nextId;
              break;
            }
          }
        }
      }
      for (; ; ) {
        if (!sameValueQueue.isEmpty()) {
          final EntityId id = sameValueQueue.poll();
          nextId = id;
          // Removing the id marks it as emitted, so the fallback below offers only ids the index
          // never produced, and a repeated index id is skipped.
          rightOrder.remove(id);
          return true;
        }
        // a null entry of the source is returned last
        if (rightOrder.isEmpty() || (rightOrder.size() == 1 && rightOrder.containsKey(null))) {
          if (rightOrder.containsKey(null)) {
            rightOrder.remove(null);
            nextId = null;
            return true;
          }
          return false;
        } else {
          // All remaining non-null ids are queued at once, and the loop then polls them in source
          // order.
          for (EntityId entityId : rightOrder.keySet()) {
            if (entityId != null) {
              sameValueQueue.offer(entityId);
            }
          }
        }
      }
    }

    private void callbackIfNeeded() {
      // Each call raises count, and while the lastValue field is null the count becomes 1−n. A
      // fifth call reports −4, and once the count is negative later calls report nothing; on a
      // first call the flip gives 0.
      if (callback != null && count >= 0) {
        ++count;
        if (lastValue == null) {
          count = (-count) + 1;
        }
        callback.invoke(count);
      }
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }
  }
}

// Stand-in for the Xodus-DNQ runtime (not served by any reachable registry), written from the project's callers.
package com.jetbrains.teamsys.dnq.database;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.EntityIterator;
import jetbrains.exodus.entitystore.PersistentEntity;
import jetbrains.exodus.entitystore.StoreTransaction;
import jetbrains.exodus.database.TransientEntity;
import org.jetbrains.annotations.NotNull;

/**
 * An iterable of the persistent store (or a fixed list) whose entities come out as the session's
 * transient entities. Set operations run on the persistent iterables where both sides have one.
 */
public class TransientEntityIterable implements EntityIterable {
  private final TransientSessionImpl session;
  private final EntityIterable source;
  private final List<Entity> list;

  public TransientEntityIterable(@NotNull TransientSessionImpl session, @NotNull EntityIterable source) {
    this.session = session;
    this.source = source instanceof TransientEntityIterable ? ((TransientEntityIterable) source).source : source;
    this.list = source instanceof TransientEntityIterable ? ((TransientEntityIterable) source).list : null;
  }

  TransientEntityIterable(@NotNull TransientSessionImpl session, @NotNull List<Entity> list) {
    this.session = session;
    this.source = null;
    this.list = list;
  }

  /** The session's view of a persistent iterable. */
  public static TransientEntityIterable of(@NotNull TransientSessionImpl session, @NotNull EntityIterable source) {
    if (source instanceof TransientEntityIterable) {
      return (TransientEntityIterable) source;
    }
    if (source instanceof jetbrains.exodus.entitystore.iterate.EntityIterableBase) {
      return new PersistentEntityIterableWrapper(session, (jetbrains.exodus.entitystore.iterate.EntityIterableBase) source);
    }
    return new TransientEntityIterable(session, source);
  }

  /**
   * The entities added to (or removed from) any of the links of the entity in its session; the
   * iterator tells, before next(), the link of the entity next() returns.
   */
  public static TransientEntityIterable changedLinks(@NotNull TransientEntity entity, @NotNull Iterable<String> linkNames, boolean added) {
    final List<String> names = new ArrayList<String>();
    final List<Entity> entities = new ArrayList<Entity>();
    for (String name : linkNames) {
      for (Entity e : added ? entity.getAddedLinks(name) : entity.getRemovedLinks(name)) {
        names.add(name);
        entities.add(e);
      }
    }
    TransientEntityImpl base = entity instanceof SnapshotEntity ? ((SnapshotEntity) entity).base : (TransientEntityImpl) entity;
    return new TransientEntityIterable(base.current().session, entities) {
      @NotNull
      @Override
      public EntityIterator iterator() {
        return new jetbrains.exodus.entitystore.iterate.EntityIteratorWithPropId() {
          private int next = 0;

          @Override
          public String currentLinkName() {
            return next < names.size() ? names.get(next) : null;
          }

          @Override
          public boolean hasNext() {
            return next < entities.size();
          }

          @Override
          public Entity next() {
            if (next >= entities.size()) {
              throw new NoSuchElementException();
            }
            return entities.get(next++);
          }

          @Override
          public EntityId nextId() {
            return next().getId();
          }

          @Override
          public boolean skip(int number) {
            next = Math.min(entities.size(), next + number);
            return hasNext();
          }

          @Override
          public boolean dispose() {
            next = entities.size();
            return true;
          }

          @Override
          public boolean shouldBeDisposed() {
            return false;
          }

          @Override
          public void remove() {
            throw new UnsupportedOperationException();
          }
        };
      }
    };
  }

  /** The persistent iterable behind, or null for a fixed list. */
  public EntityIterable getSource() {
    return source;
  }

  public static Iterable<Entity> unwrap(Iterable<Entity> it) {
    if (it instanceof TransientEntityIterable && ((TransientEntityIterable) it).source != null) {
      return ((TransientEntityIterable) it).source;
    }
    return it;
  }

  private Entity wrap(Entity e) {
    if (e == null || e instanceof TransientEntityImpl || e instanceof SnapshotEntity) {
      return e;
    }
    return session.wrap((PersistentEntity) e);
  }

  private List<Entity> toList() {
    if (list != null) {
      return list;
    }
    List<Entity> result = new ArrayList<Entity>();
    for (Entity e : this) {
      result.add(e);
    }
    return result;
  }

  private static Set<EntityId> ids(Iterable<Entity> it) {
    Set<EntityId> result = new LinkedHashSet<EntityId>();
    for (Entity e : it) {
      result.add(e.getId());
    }
    return result;
  }

  private EntityIterable persistentOrNull(EntityIterable other) {
    if (other instanceof TransientEntityIterable) {
      return ((TransientEntityIterable) other).source;
    }
    return other;
  }

  @NotNull
  @Override
  public EntityIterator iterator() {
    final Iterator<Entity> it = source != null ? source.iterator() : list.iterator();
    return new EntityIterator() {
      @Override
      public boolean skip(int number) {
        if (it instanceof EntityIterator) {
          return ((EntityIterator) it).skip(number);
        }
        while (number-- > 0 && it.hasNext()) {
          it.next();
        }
        return it.hasNext();
      }

      @Override
      public EntityId nextId() {
        if (it instanceof EntityIterator) {
          return ((EntityIterator) it).nextId();
        }
        return it.next().getId();
      }

      @Override
      public boolean dispose() {
        return it instanceof EntityIterator && ((EntityIterator) it).dispose();
      }

      @Override
      public boolean shouldBeDisposed() {
        return it instanceof EntityIterator && ((EntityIterator) it).shouldBeDisposed();
      }

      @Override
      public boolean hasNext() {
        return it.hasNext();
      }

      @Override
      public Entity next() {
        if (!it.hasNext()) {
          throw new NoSuchElementException();
        }
        return wrap(it.next());
      }

      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }

  @NotNull
  @Override
  public StoreTransaction getTransaction() {
    return session;
  }

  @Override
  public boolean isEmpty() {
    return source != null ? source.isEmpty() : list.isEmpty();
  }

  @Override
  public long size() {
    return source != null ? source.size() : list.size();
  }

  @Override
  public long count() {
    return source != null ? source.count() : list.size();
  }

  @Override
  public long getRoughCount() {
    return source != null ? source.getRoughCount() : list.size();
  }

  @Override
  public long getRoughSize() {
    return source != null ? source.getRoughSize() : list.size();
  }

  @Override
  public int indexOf(@NotNull Entity entity) {
    if (source != null) {
      return source.indexOf(entity);
    }
    int i = 0;
    for (Entity e : list) {
      if (e.getId().equals(entity.getId())) {
        return i;
      }
      i++;
    }
    return -1;
  }

  @Override
  public boolean contains(@NotNull Entity entity) {
    return indexOf(entity) >= 0;
  }

  private EntityIterable inMemory(List<Entity> result) {
    return new TransientEntityIterable(session, result);
  }

  @NotNull
  @Override
  public EntityIterable intersect(@NotNull EntityIterable right) {
    EntityIterable r = persistentOrNull(right);
    if (source != null && r != null && !(r instanceof TransientEntityIterable)) {
      return TransientEntityIterable.of(session, source.intersect(r));
    }
    Set<EntityId> ids = ids(right);
    List<Entity> result = new ArrayList<Entity>();
    for (Entity e : toList()) {
      if (ids.contains(e.getId())) {
        result.add(e);
      }
    }
    return inMemory(result);
  }

  @NotNull
  @Override
  public EntityIterable intersectSavingOrder(@NotNull EntityIterable right) {
    EntityIterable r = persistentOrNull(right);
    if (source != null && r != null && !(r instanceof TransientEntityIterable)) {
      return TransientEntityIterable.of(session, source.intersectSavingOrder(r));
    }
    return intersect(right);
  }

  @NotNull
  @Override
  public EntityIterable union(@NotNull EntityIterable right) {
    EntityIterable r = persistentOrNull(right);
    if (source != null && r != null && !(r instanceof TransientEntityIterable)) {
      return TransientEntityIterable.of(session, source.union(r));
    }
    Set<EntityId> seen = new LinkedHashSet<EntityId>();
    List<Entity> result = new ArrayList<Entity>();
    for (Entity e : toList()) {
      if (seen.add(e.getId())) {
        result.add(e);
      }
    }
    for (Entity e : right) {
      if (seen.add(e.getId())) {
        result.add(wrap(e));
      }
    }
    return inMemory(result);
  }

  @NotNull
  @Override
  public EntityIterable minus(@NotNull EntityIterable right) {
    EntityIterable r = persistentOrNull(right);
    if (source != null && r != null && !(r instanceof TransientEntityIterable)) {
      return TransientEntityIterable.of(session, source.minus(r));
    }
    Set<EntityId> ids = ids(right);
    List<Entity> result = new ArrayList<Entity>();
    for (Entity e : toList()) {
      if (!ids.contains(e.getId())) {
        result.add(e);
      }
    }
    return inMemory(result);
  }

  @NotNull
  @Override
  public EntityIterable concat(@NotNull EntityIterable right) {
    EntityIterable r = persistentOrNull(right);
    if (source != null && r != null && !(r instanceof TransientEntityIterable)) {
      return TransientEntityIterable.of(session, source.concat(r));
    }
    List<Entity> result = new ArrayList<Entity>(toList());
    for (Entity e : right) {
      result.add(wrap(e));
    }
    return inMemory(result);
  }

  @NotNull
  @Override
  public EntityIterable skip(int number) {
    if (source != null) {
      return TransientEntityIterable.of(session, source.skip(number));
    }
    return inMemory(new ArrayList<Entity>(list.subList(Math.min(number, list.size()), list.size())));
  }

  @NotNull
  @Override
  public EntityIterable take(int number) {
    if (source != null) {
      return TransientEntityIterable.of(session, source.take(number));
    }
    return inMemory(new ArrayList<Entity>(list.subList(0, Math.min(number, list.size()))));
  }

  @NotNull
  @Override
  public EntityIterable distinct() {
    if (source != null) {
      return TransientEntityIterable.of(session, source.distinct());
    }
    Set<EntityId> seen = new LinkedHashSet<EntityId>();
    List<Entity> result = new ArrayList<Entity>();
    for (Entity e : list) {
      if (seen.add(e.getId())) {
        result.add(e);
      }
    }
    return inMemory(result);
  }

  @NotNull
  @Override
  public EntityIterable selectDistinct(@NotNull String linkName) {
    if (source != null) {
      return TransientEntityIterable.of(session, source.selectDistinct(linkName));
    }
    Set<EntityId> seen = new LinkedHashSet<EntityId>();
    List<Entity> result = new ArrayList<Entity>();
    for (Entity e : list) {
      Entity target = e.getLink(linkName);
      if (target != null && seen.add(target.getId())) {
        result.add(wrap(target));
      }
    }
    return inMemory(result);
  }

  @NotNull
  @Override
  public EntityIterable selectManyDistinct(@NotNull String linkName) {
    if (source != null) {
      return TransientEntityIterable.of(session, source.selectManyDistinct(linkName));
    }
    Set<EntityId> seen = new LinkedHashSet<EntityId>();
    List<Entity> result = new ArrayList<Entity>();
    for (Entity e : list) {
      for (Entity target : e.getLinks(linkName)) {
        if (seen.add(target.getId())) {
          result.add(wrap(target));
        }
      }
    }
    return inMemory(result);
  }

  @Override
  public Entity getFirst() {
    if (source != null) {
      return wrap(source.getFirst());
    }
    return list.isEmpty() ? null : list.get(0);
  }

  @Override
  public Entity getLast() {
    if (source != null) {
      return wrap(source.getLast());
    }
    return list.isEmpty() ? null : list.get(list.size() - 1);
  }

  @NotNull
  @Override
  public EntityIterable reverse() {
    if (source != null) {
      return TransientEntityIterable.of(session, source.reverse());
    }
    List<Entity> result = new ArrayList<Entity>(list);
    java.util.Collections.reverse(result);
    return inMemory(result);
  }

  @Override
  public boolean isSortResult() {
    return source != null && source.isSortResult();
  }

  @NotNull
  @Override
  public EntityIterable asSortResult() {
    return source != null ? TransientEntityIterable.of(session, source.asSortResult()) : this;
  }
}

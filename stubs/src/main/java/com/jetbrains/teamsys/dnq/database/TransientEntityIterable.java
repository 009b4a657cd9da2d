// Stand-in for the Xodus-DNQ runtime (not served by any reachable registry), written from the project's callers.
package com.jetbrains.teamsys.dnq.database;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.EntityIterableHandle;
import jetbrains.exodus.entitystore.EntityIterableType;
import jetbrains.exodus.entitystore.EntityIterator;
import jetbrains.exodus.entitystore.PersistentEntity;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;
import jetbrains.exodus.entitystore.iterate.ConstantEntityIterableHandle;
import jetbrains.exodus.entitystore.iterate.EntityIdSet;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import jetbrains.exodus.entitystore.iterate.EntityIterableHandleBase;
import jetbrains.exodus.entitystore.iterate.NonDisposableEntityIterator;
import jetbrains.exodus.entitystore.util.EntityIdSetFactory;
import jetbrains.exodus.database.TransientEntity;
import org.jetbrains.annotations.NotNull;

/**
 * An iterable of the persistent store (or a fixed list) whose entities come out as the session's
 * transient entities. Set operations run on the persistent iterables where both sides have one.
 * It is an iterable of the store's kind (EntityIterableBase) so that the store's query and sort
 * engines take it: getSource() is the persistent iterable behind it, and the store's own
 * iterators over it (getIteratorImpl) give the persistent entities. Xodus makes skip() final: a
 * skip in the session goes through skipInSession().
 */
public class TransientEntityIterable extends EntityIterableBase {
  private static final AtomicLong SERIALS = new AtomicLong();
  private final TransientSessionImpl session;
  private final EntityIterable source;
  private final List<Entity> list;
  private final long serial = SERIALS.incrementAndGet();

  public TransientEntityIterable(@NotNull TransientSessionImpl session, @NotNull EntityIterable source) {
    super(session.persistentTxn());
    this.session = session;
    this.source = source instanceof TransientEntityIterable ? ((TransientEntityIterable) source).source : source;
    this.list = source instanceof TransientEntityIterable ? ((TransientEntityIterable) source).list : null;
  }

  TransientEntityIterable(@NotNull TransientSessionImpl session, @NotNull List<Entity> list) {
    super(session.persistentTxn());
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
  public EntityIterable getWrapped() {
    return source;
  }

  /** The persistent iterable of the store's kind behind; this one where there is none. */
  @Override
  public EntityIterableBase getSource() {
    return source instanceof EntityIterableBase ? (EntityIterableBase) source : this;
  }

  public static Iterable<Entity> unwrap(Iterable<Entity> it) {
    if (it instanceof TransientEntityIterable && ((TransientEntityIterable) it).source != null) {
      return ((TransientEntityIterable) it).source;
    }
    return it;
  }

  /** Whether a persistent iterable of the store's kind is behind. */
  public boolean isPersistent() {
    return source instanceof EntityIterableBase;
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

  /** The session's entities past the first number of them (EntityIterableBase.skip() is final). */
  @NotNull
  public EntityIterable skipInSession(int number) {
    if (source != null) {
      return TransientEntityIterable.of(session, source.skip(number));
    }
    return inMemory(new ArrayList<Entity>(list.subList(Math.min(number, list.size()), list.size())));
  }

  /** The session the entities come out in. */
  public TransientSessionImpl getSession() {
    return session;
  }

  @NotNull
  @Override
  public PersistentStoreTransaction getTransaction() {
    return session.persistentTxn();
  }

  // ---- the store's view: persistent entities, never cached, a handle of its own

  @NotNull
  @Override
  public EntityIterator getIteratorImpl(@NotNull PersistentStoreTransaction txn) {
    if (source instanceof EntityIterableBase) {
      return ((EntityIterableBase) source).getIteratorImpl(txn);
    }
    final Iterator<Entity> it = source != null ? source.iterator() : list.iterator();
    return new NonDisposableEntityIterator(this) {
      @Override
      protected boolean hasNextImpl() {
        return it.hasNext();
      }

      @Override
      protected EntityId nextIdImpl() {
        Entity e = it.next();
        return e == null ? null : e.getId();
      }
    };
  }

  @NotNull
  @Override
  public EntityIterator getReverseIteratorImpl(@NotNull PersistentStoreTransaction txn) {
    if (source instanceof EntityIterableBase) {
      return ((EntityIterableBase) source).getReverseIteratorImpl(txn);
    }
    final List<Entity> all = toList();
    return new NonDisposableEntityIterator(this) {
      private int next = all.size() - 1;

      @Override
      protected boolean hasNextImpl() {
        return next >= 0;
      }

      @Override
      protected EntityId nextIdImpl() {
        Entity e = all.get(next--);
        return e == null ? null : e.getId();
      }
    };
  }

  @NotNull
  @Override
  protected EntityIterableHandle getHandleImpl() {
    if (source instanceof EntityIterableBase) {
      return ((EntityIterableBase) source).getHandle();
    }
    return new ConstantEntityIterableHandle(getStore(), EntityIterableType.EMPTY) {
      @Override
      public void hashCode(@NotNull EntityIterableHandleBase.EntityIterableHandleHash hash) {
        hash.apply("transient");
        hash.applyDelimiter();
        hash.apply(serial);
      }
    };
  }

  @Override
  public int getEntityTypeId() {
    return source instanceof EntityIterableBase ? ((EntityIterableBase) source).getEntityTypeId() : super.getEntityTypeId();
  }

  @Override
  public boolean canBeCached() {
    return false;
  }

  @Override
  public boolean isCachedInstance() {
    return false;
  }

  @Override
  public boolean isCached() {
    return false;
  }

  @Override
  public boolean isSortedById() {
    return source instanceof EntityIterableBase && ((EntityIterableBase) source).isSortedById();
  }

  @Override
  public boolean canBeReordered() {
    return source instanceof EntityIterableBase && ((EntityIterableBase) source).canBeReordered();
  }

  @Override
  public int depth() {
    return source instanceof EntityIterableBase ? ((EntityIterableBase) source).depth() : 1;
  }

  @Override
  public boolean nonCachedHasFastCountAndIsEmpty() {
    return source instanceof EntityIterableBase ? ((EntityIterableBase) source).nonCachedHasFastCountAndIsEmpty() : list != null;
  }

  @Override
  public boolean isEmptyImpl(@NotNull PersistentStoreTransaction txn) {
    return isEmpty();
  }

  @Override
  protected long countImpl(@NotNull PersistentStoreTransaction txn) {
    return size();
  }

  @NotNull
  @Override
  public EntityIdSet toSet(@NotNull PersistentStoreTransaction txn) {
    if (source instanceof EntityIterableBase) {
      return ((EntityIterableBase) source).toSet(txn);
    }
    EntityIdSet set = EntityIdSetFactory.newSet();
    for (Entity e : toList()) {
      set = set.add(e.getId());
    }
    return set;
  }

  @NotNull
  @Override
  public EntityIterable findLinks(@NotNull EntityIterable entities, @NotNull String linkName) {
    if (source instanceof EntityIterableBase) {
      return TransientEntityIterable.of(session, ((EntityIterableBase) source).findLinks(unwrapIterable(entities), linkName));
    }
    return super.findLinks(entities, linkName);
  }

  @NotNull
  @Override
  public EntityIterable findLinks(@NotNull Iterable<Entity> entities, @NotNull String linkName) {
    if (source instanceof EntityIterableBase) {
      return TransientEntityIterable.of(session, ((EntityIterableBase) source).findLinks(unwrap(entities), linkName));
    }
    return super.findLinks(entities, linkName);
  }

  @NotNull
  @Override
  public EntityIterable selectMany(@NotNull String linkName) {
    if (source instanceof EntityIterableBase) {
      return TransientEntityIterable.of(session, ((EntityIterableBase) source).selectMany(linkName));
    }
    List<Entity> result = new ArrayList<Entity>();
    for (Entity e : toList()) {
      for (Entity target : e.getLinks(linkName)) {
        result.add(wrap(target));
      }
    }
    return inMemory(result);
  }

  private static EntityIterable unwrapIterable(EntityIterable it) {
    return it instanceof TransientEntityIterable && ((TransientEntityIterable) it).source != null ? ((TransientEntityIterable) it).source : it;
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

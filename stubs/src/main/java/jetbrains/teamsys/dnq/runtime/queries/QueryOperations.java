// Stand-in for the Xodus-DNQ runtime (not served by any reachable registry), written from the project's callers.
package jetbrains.teamsys.dnq.runtime.queries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.EntityIterator;
import jetbrains.exodus.query.NodeBase;
import jetbrains.exodus.query.QueryEngine;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import org.jetbrains.annotations.Nullable;

/**
 * The queries of the MPS-generated code, run by the store's query engine on the thread's session
 * (in the store where the source is a store iterable, in memory otherwise).
 */
public class QueryOperations {
  private QueryOperations() {
  }

  private static QueryEngine engine() {
    return DnqUtils.getTransientStore().getQueryEngine();
  }

  /** Entities of the type (from the source, or all of them if null) that match the tree. */
  // query, queryGetAll, empty, selectDistinct and selectManyDistinct give entities, whatever
  // the source's element type: the callers chain them (Sequence.fromIterable(...).where(...)).
  @SuppressWarnings("unchecked")
  public static TreeKeepingEntityIterable query(@Nullable Iterable<? extends Entity> source, String entityType, NodeBase tree) {
    return engine().query((Iterable<Entity>) source, entityType, tree);
  }

  public static TreeKeepingEntityIterable queryGetAll(String entityType) {
    return engine().queryGetAll(entityType);
  }

  public static Iterable<Entity> empty(String entityType) {
    return Collections.<Entity>emptyList();
  }

  public static <T> Iterable<T> singleton(T entity) {
    return entity == null ? Collections.<T>emptyList() : Collections.singletonList(entity);
  }

  @SuppressWarnings("unchecked")
  public static <T> Iterable<T> intersect(Iterable<T> left, Iterable<T> right) {
    return (Iterable<T>) (Iterable<?>) engine().intersect(e(left), e(right));
  }

  @SuppressWarnings("unchecked")
  public static <T> Iterable<T> union(Iterable<T> left, Iterable<T> right) {
    return (Iterable<T>) (Iterable<?>) engine().union(e(left), e(right));
  }

  @SuppressWarnings("unchecked")
  public static <T> Iterable<T> concat(Iterable<T> left, Iterable<T> right) {
    return (Iterable<T>) (Iterable<?>) engine().concat(e(left), e(right));
  }

  @SuppressWarnings("unchecked")
  public static <T> Iterable<T> exclude(Iterable<T> left, Iterable<T> right) {
    return (Iterable<T>) (Iterable<?>) engine().exclude(e(left), e(right));
  }

  public static Iterable<Entity> selectDistinct(Iterable<? extends Entity> source, String linkName) {
    return engine().selectDistinct(e(source), linkName);
  }

  public static Iterable<Entity> selectManyDistinct(Iterable<? extends Entity> source, String linkName) {
    return engine().selectManyDistinct(e(source), linkName);
  }

  @SuppressWarnings("unchecked")
  private static Iterable<Entity> e(Iterable<?> it) {
    return it == null ? Collections.<Entity>emptyList() : (Iterable<Entity>) it;
  }

  @SuppressWarnings("unchecked")
  private static EntityIterable asEntityIterable(Iterable<?> it) {
    if (it instanceof EntityIterable) {
      return (EntityIterable) it;
    }
    if (it instanceof jetbrains.exodus.query.StaticTypedEntityIterable) {
      Iterable<Entity> instance = ((jetbrains.exodus.query.StaticTypedEntityIterable) it).instantiate();
      if (instance instanceof EntityIterable) {
        return (EntityIterable) instance;
      }
    }
    return null;
  }

  private static void dispose(Iterator<?> it) {
    if (it instanceof EntityIterator) {
      EntityIterator ei = (EntityIterator) it;
      if (ei.shouldBeDisposed()) {
        ei.dispose();
      }
    }
  }

  public static <T> boolean isEmpty(@Nullable Iterable<T> it) {
    if (it == null) {
      return true;
    }
    if (it instanceof Collection) {
      return ((Collection<?>) it).isEmpty();
    }
    EntityIterable ei = asEntityIterable(it);
    if (ei != null) {
      return ei.isEmpty();
    }
    Iterator<T> i = it.iterator();
    try {
      return !i.hasNext();
    } finally {
      dispose(i);
    }
  }

  @Nullable
  public static <T> T getFirst(@Nullable Iterable<T> it) {
    if (it == null) {
      return null;
    }
    Iterator<T> i = it.iterator();
    try {
      return i.hasNext() ? i.next() : null;
    } finally {
      dispose(i);
    }
  }

  @Nullable
  public static <T> T getLast(@Nullable Iterable<T> it) {
    if (it == null) {
      return null;
    }
    if (it instanceof List) {
      List<T> list = (List<T>) it;
      return list.isEmpty() ? null : list.get(list.size() - 1);
    }
    T last = null;
    for (T t : it) {
      last = t;
    }
    return last;
  }

  /** The exact number of entities. */
  public static <T> int getSize(@Nullable Iterable<T> it) {
    if (it == null) {
      return 0;
    }
    if (it instanceof Collection) {
      return ((Collection<?>) it).size();
    }
    EntityIterable ei = asEntityIterable(it);
    if (ei != null) {
      return (int) ei.size();
    }
    int n = 0;
    for (T ignored : it) {
      n++;
    }
    return n;
  }

  /** The number of entities if it is known cheaply, else -1. */
  // count, roughCount and roughSize are ints: the callers keep them in int variables
  public static <T> int count(@Nullable Iterable<T> it) {
    if (it == null) {
      return 0;
    }
    if (it instanceof Collection) {
      return ((Collection<?>) it).size();
    }
    EntityIterable ei = asEntityIterable(it);
    return ei != null ? (int) ei.count() : -1;
  }

  public static <T> int roughCount(@Nullable Iterable<T> it) {
    if (it == null) {
      return 0;
    }
    if (it instanceof Collection) {
      return ((Collection<?>) it).size();
    }
    EntityIterable ei = asEntityIterable(it);
    return ei != null ? (int) ei.getRoughCount() : -1;
  }

  public static <T> int roughSize(@Nullable Iterable<T> it) {
    if (it == null) {
      return 0;
    }
    if (it instanceof Collection) {
      return ((Collection<?>) it).size();
    }
    EntityIterable ei = asEntityIterable(it);
    return ei != null ? (int) ei.getRoughSize() : getSize(it);
  }

  public static <T> boolean contains(@Nullable Iterable<T> it, @Nullable T entity) {
    if (it == null || entity == null) {
      return false;
    }
    if (it instanceof Collection) {
      return ((Collection<?>) it).contains(entity);
    }
    EntityIterable ei = asEntityIterable(it);
    if (ei != null && entity instanceof Entity) {
      return ei.contains((Entity) entity);
    }
    for (T t : it) {
      if (t.equals(entity)) {
        return true;
      }
    }
    return false;
  }

  public static <T> int indexOf(@Nullable Iterable<T> it, @Nullable T entity) {
    if (it == null || entity == null) {
      return -1;
    }
    EntityIterable ei = asEntityIterable(it);
    if (ei != null && entity instanceof Entity) {
      return ei.indexOf((Entity) entity);
    }
    int i = 0;
    for (T t : it) {
      if (t.equals(entity)) {
        return i;
      }
      i++;
    }
    return -1;
  }

  @SuppressWarnings("unchecked")
  public static <T, U> Iterable<T> take(@Nullable Iterable<T> it, int n) {
    if (it == null) {
      return Collections.emptyList();
    }
    EntityIterable ei = asEntityIterable(it);
    if (ei != null) {
      return (Iterable<T>) (Iterable<?>) ei.take(n);
    }
    List<T> result = new ArrayList<T>();
    Iterator<T> i = it.iterator();
    try {
      while (result.size() < n && i.hasNext()) {
        result.add(i.next());
      }
    } finally {
      dispose(i);
    }
    return result;
  }

  @SuppressWarnings("unchecked")
  public static <T> Iterable<T> skip(@Nullable Iterable<T> it, int n) {
    if (it == null) {
      return Collections.emptyList();
    }
    EntityIterable ei = asEntityIterable(it);
    if (ei instanceof com.jetbrains.teamsys.dnq.database.TransientEntityIterable) {
      return (Iterable<T>) (Iterable<?>) ((com.jetbrains.teamsys.dnq.database.TransientEntityIterable) ei).skipInSession(n);
    }
    if (ei != null) {
      return (Iterable<T>) (Iterable<?>) ei.skip(n);
    }
    List<T> result = new ArrayList<T>();
    int i = 0;
    for (T t : it) {
      if (i++ >= n) {
        result.add(t);
      }
    }
    return result;
  }

  @SuppressWarnings("unchecked")
  public static <T> Iterable<T> distinct(@Nullable Iterable<T> it) {
    if (it == null) {
      return Collections.emptyList();
    }
    EntityIterable ei = asEntityIterable(it);
    if (ei != null) {
      return (Iterable<T>) (Iterable<?>) ei.distinct();
    }
    return new ArrayList<T>(new LinkedHashSet<T>(toList(it)));
  }

  private static <T> List<T> toList(Iterable<T> it) {
    List<T> result = new ArrayList<T>();
    for (T t : it) {
      result.add(t);
    }
    return result;
  }
}

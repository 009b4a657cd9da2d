// Stand-in for the Xodus-DNQ runtime (not served by any reachable registry), written from the project's callers.
package jetbrains.teamsys.dnq.runtime.queries;

import com.jetbrains.teamsys.dnq.database.TransientEntityIterable;
import com.jetbrains.teamsys.dnq.database.TransientSessionAccess;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.query.NodeBase;
import jetbrains.exodus.query.QueryEngine;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.exodus.query.metadata.ModelMetaData;

/**
 * The query engine of the served Xodus, made to take the session's iterables as sources and to
 * give out the session's transient entities.
 */
public class TransientQueryEngine extends QueryEngine {
  private TransientEntityStore transientStore;

  public TransientQueryEngine(ModelMetaData mmd, PersistentEntityStoreImpl store) {
    super(mmd, store);
    setSortEngine(new TransientSortEngine(this));
  }

  public void setTransientStore(TransientEntityStore transientStore) {
    this.transientStore = transientStore;
  }

  public TransientEntityStore getTransientStore() {
    return transientStore;
  }

  @Override
  protected boolean isWrapped(Iterable<Entity> it) {
    return it instanceof TransientEntityIterable;
  }

  @Override
  protected EntityIterable wrap(EntityIterable it) {
    if (it instanceof TransientEntityIterable) {
      return it;
    }
    EntityIterable wrapped = TransientSessionAccess.wrap(transientStore, it);
    return wrapped == null ? it : wrapped;
  }

  // ---- the set operations the served engine leaves to the engine that knows the session's lists

  private Entity attach(Entity e) {
    TransientStoreSession session = transientStore == null ? null : transientStore.getThreadSession();
    return e == null || session == null ? e : session.newEntity(e);
  }

  private static Set<EntityId> ids(Iterable<Entity> it) {
    Set<EntityId> result = new HashSet<EntityId>();
    if (it != null) {
      for (Entity e : it) {
        if (e != null) {
          result.add(e.getId());
        }
      }
    }
    return result;
  }

  /** The entities of left (in its order, each once) that right holds too. */
  @Override
  protected Iterable<Entity> inMemoryIntersect(Iterable<Entity> left, Iterable<Entity> right) {
    Set<EntityId> in = ids(right);
    Set<EntityId> seen = new HashSet<EntityId>();
    List<Entity> result = new ArrayList<Entity>();
    if (left != null) {
      for (Entity e : left) {
        if (e != null && in.contains(e.getId()) && seen.add(e.getId())) {
          result.add(attach(e));
        }
      }
    }
    return result;
  }

  /** The entities of left, then those of right, each once. */
  @Override
  protected Iterable<Entity> inMemoryUnion(Iterable<Entity> left, Iterable<Entity> right) {
    Set<EntityId> seen = new HashSet<EntityId>();
    List<Entity> result = new ArrayList<Entity>();
    for (Iterable<Entity> side : Arrays.asList(left, right)) {
      if (side != null) {
        for (Entity e : side) {
          if (e != null && seen.add(e.getId())) {
            result.add(attach(e));
          }
        }
      }
    }
    return result;
  }

  /** The entities of left, then those of right. */
  @Override
  protected Iterable<Entity> inMemoryConcat(Iterable<Entity> left, Iterable<Entity> right) {
    List<Entity> result = new ArrayList<Entity>();
    for (Iterable<Entity> side : Arrays.asList(left, right)) {
      if (side != null) {
        for (Entity e : side) {
          result.add(attach(e));
        }
      }
    }
    return result;
  }

  /** The entities of left (in its order) that right doesn't hold. */
  @Override
  protected Iterable<Entity> inMemoryExclude(Iterable<Entity> left, Iterable<Entity> right) {
    Set<EntityId> out = ids(right);
    List<Entity> result = new ArrayList<Entity>();
    if (left != null) {
      for (Entity e : left) {
        if (e == null || !out.contains(e.getId())) {
          result.add(attach(e));
        }
      }
    }
    return result;
  }

  /** The distinct entities the to-one link of the entities points to. */
  @Override
  protected Iterable<Entity> inMemorySelectDistinct(Iterable<Entity> it, String linkName) {
    Set<EntityId> seen = new HashSet<EntityId>();
    List<Entity> result = new ArrayList<Entity>();
    if (it != null) {
      for (Entity e : it) {
        Entity target = e == null ? null : e.getLink(linkName);
        if (target != null && seen.add(target.getId())) {
          result.add(attach(target));
        }
      }
    }
    return result;
  }

  /** The distinct entities the to-many link of the entities hold. */
  @Override
  protected Iterable<Entity> inMemorySelectManyDistinct(Iterable<Entity> it, String linkName) {
    Set<EntityId> seen = new HashSet<EntityId>();
    List<Entity> result = new ArrayList<Entity>();
    if (it != null) {
      for (Entity e : it) {
        if (e == null) {
          continue;
        }
        for (Entity target : e.getLinks(linkName)) {
          if (target != null && seen.add(target.getId())) {
            result.add(attach(target));
          }
        }
      }
    }
    return result;
  }

  private static Iterable<Entity> u(Iterable<Entity> it) {
    return TransientEntityIterable.unwrap(it);
  }

  /**
   * The session's iterables with a persistent iterable behind count as persistent: they are
   * iterables of the store's kind whose getSource() is the persistent one; the session's fixed
   * lists are not.
   */
  @Override
  public boolean isPersistentIterable(Iterable<Entity> it) {
    if (it instanceof TransientEntityIterable) {
      return ((TransientEntityIterable) it).isPersistent();
    }
    return super.isPersistentIterable(it);
  }

  @Override
  public TreeKeepingEntityIterable query(Iterable<Entity> instance, String entityType, NodeBase tree) {
    return super.query(instance == null ? null : u(instance), entityType, tree);
  }

  @Override
  public Iterable<Entity> intersect(Iterable<Entity> left, Iterable<Entity> right) {
    return super.intersect(u(left), u(right));
  }

  @Override
  public Iterable<Entity> union(Iterable<Entity> left, Iterable<Entity> right) {
    return super.union(u(left), u(right));
  }

  @Override
  public Iterable<Entity> concat(Iterable<Entity> left, Iterable<Entity> right) {
    return super.concat(u(left), u(right));
  }

  @Override
  public Iterable<Entity> exclude(Iterable<Entity> left, Iterable<Entity> right) {
    return super.exclude(u(left), u(right));
  }

  @Override
  public Iterable<Entity> selectDistinct(Iterable<Entity> it, String linkName) {
    return super.selectDistinct(u(it), linkName);
  }

  @Override
  public Iterable<Entity> selectManyDistinct(Iterable<Entity> it, String linkName) {
    return super.selectManyDistinct(u(it), linkName);
  }

  @Override
  public Iterable<Entity> toEntityIterable(Iterable<Entity> it) {
    return super.toEntityIterable(u(it));
  }

  // The set operations of the served engine cast the iterables it takes for persistent ones to
  // its own iterable class: they get the persistent iterables behind the session's.

  @Override
  public Iterable<Entity> intersectNonTrees(Iterable<Entity> left, Iterable<Entity> right) {
    return super.intersectNonTrees(u(left), u(right));
  }

  @Override
  public Iterable<Entity> unionNonTrees(Iterable<Entity> left, Iterable<Entity> right) {
    return super.unionNonTrees(u(left), u(right));
  }

  @Override
  public Iterable<Entity> concatNonTrees(Iterable<Entity> left, Iterable<Entity> right) {
    return super.concatNonTrees(u(left), u(right));
  }

  @Override
  public Iterable<Entity> excludeNonTrees(Iterable<Entity> left, Iterable<Entity> right) {
    return super.excludeNonTrees(u(left), u(right));
  }
}

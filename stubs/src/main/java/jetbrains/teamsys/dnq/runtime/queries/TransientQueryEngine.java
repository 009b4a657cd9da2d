// Stand-in for the Xodus-DNQ runtime (not served by any reachable registry), written from the project's callers.
package jetbrains.teamsys.dnq.runtime.queries;

import com.jetbrains.teamsys.dnq.database.TransientEntityIterable;
import com.jetbrains.teamsys.dnq.database.TransientSessionAccess;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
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

  private static Iterable<Entity> u(Iterable<Entity> it) {
    return TransientEntityIterable.unwrap(it);
  }

  @Override
  public boolean isPersistentIterable(Iterable<Entity> it) {
    return super.isPersistentIterable(u(it));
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

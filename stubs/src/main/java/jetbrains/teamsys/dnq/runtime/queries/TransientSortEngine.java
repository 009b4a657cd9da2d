// Stand-in for the Xodus-DNQ runtime (not served by any reachable registry), written from the project's callers.
package jetbrains.teamsys.dnq.runtime.queries;

import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.QueryEngine;
import jetbrains.exodus.query.SortEngine;

/**
 * The sort engine of the served Xodus for the transient store: the entities it sorts in memory
 * come out as the thread session's transient entities (the ones it sorts in the store come out
 * through the query engine's wrap()).
 */
public class TransientSortEngine extends SortEngine {

  public TransientSortEngine(QueryEngine queryEngine) {
    super(queryEngine);
  }

  @Override
  protected Entity attach(Entity entity) {
    QueryEngine engine = getQueryEngine();
    TransientEntityStore store = engine instanceof TransientQueryEngine ? ((TransientQueryEngine) engine).getTransientStore() : null;
    TransientStoreSession session = store == null ? null : store.getThreadSession();
    if (entity == null || session == null) {
      return entity;
    }
    return session.newEntity(entity);
  }
}

/*
 * Entity listener that watches a request entity and calls a hook when a hidden saved query with
 * the expected query text is added to its `savedQueries` links.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class HiddenQueryListener extends EntityAdapter<Entity> {
  private final Entity request;
  private String query;
  private _FunctionTypes._void_P1_E0<? super Entity> hook;

  public HiddenQueryListener(Entity request, String savedQuery, _FunctionTypes._void_P1_E0<? super Entity> hook) {
    this.request = request;
    this.query = savedQuery;
    this.hook = hook;
  }

  /**
   * Only links added in this update are examined, and only the first hidden saved query whose
   * query equals `query` is passed to the hook.
   */
  public void updatedSync(Entity old, Entity current) {
    Entity sq = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getAddedLinks((TransientEntity) old, "savedQueries"), "SavedQuery", new And(new PropertyEqual("hidden", Boolean.TRUE), new PropertyEqual("query", query))));
    if (!(EntityOperations.equals(sq, null))) {
      this.hook.invoke(sq);
    }
  }

  /**
   * Nothing is removed when the request is null.
   */
  public void unsubscribe() {
    if (!(EntityOperations.equals(request, null))) {
      EventsMultiplexerLegacy.removeListenerSafe(request, this);
    }
  }
}

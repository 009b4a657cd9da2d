// Stand-in for the Xodus-DNQ library (not served by any reachable registry), written from the project's callers.
package jetbrains.teamsys.dnq.runtime.queries;

import java.util.ArrayList;
import java.util.List;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;
import jetbrains.exodus.query.NodeBase;
import jetbrains.exodus.query.QueryEngine;
import jetbrains.exodus.query.metadata.ModelMetaData;
import org.jetbrains.annotations.Nullable;

/** A query tree node: the entities whose text (in the field, or in any field if null) matches the query, best first. */
public class TextSearch extends NodeBase {
  private final String query;
  private final String fieldName;

  public TextSearch(String query, @Nullable String fieldName) {
    this.query = query;
    this.fieldName = fieldName;
  }

  public String getQuery() {
    return query;
  }

  public String getFieldName() {
    return fieldName;
  }

  @Override
  public Iterable<Entity> instantiate(String entityType, QueryEngine queryEngine, ModelMetaData metaData) {
    List<EntityId> ids = TextIndexOperations.getTextIndexManager().search(entityType, query, fieldName);
    PersistentStoreTransaction txn = queryEngine.getPersistentStore().getAndCheckCurrentTransaction();
    List<Entity> result = new ArrayList<Entity>(ids.size());
    for (EntityId id : ids) {
      try {
        result.add(txn.getEntity(id));
      } catch (EntityRemovedInDatabaseException removed) {
        // still in the index until the next indexing drops it
      }
    }
    return result;
  }

  @Override
  public NodeBase getClone() {
    return new TextSearch(query, fieldName);
  }

  @Override
  public String getSimpleName() {
    return "ts";
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof TextSearch)) {
      return false;
    }
    TextSearch that = (TextSearch) obj;
    return query.equals(that.query) && (fieldName == null ? that.fieldName == null : fieldName.equals(that.fieldName));
  }

  @Override
  public int hashCode() {
    return query.hashCode() * 31 + (fieldName == null ? 0 : fieldName.hashCode());
  }

  @Override
  public StringBuilder getHandle(StringBuilder sb) {
    return super.getHandle(sb).append('{').append(fieldName).append(',').append(query).append('}');
  }

  @Override
  protected String toString(String prefix) {
    return super.toString(prefix) + '(' + fieldName + ": " + query + ')';
  }
}

package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * The "issueIdCache" bean: issues by their readable id ("ABC-12"), so that finding an issue by id
 * does not need a query each time. A cached issue is checked against its id before it is
 * answered, so an issue moved to another project or removed is looked up again.
 */
public class IssueIdCache {
  private final Map<String, EntityId> ids = new ConcurrentHashMap<String, EntityId>();

  /**
   * The issue with the id, when it is cached and still has that id; else null.
   */
  public Entity fromId(String id) {
    if (id == null) {
      return null;
    }
    EntityId entityId = ids.get(id);
    if (entityId == null) {
      return null;
    }
    Entity issue = load(entityId);
    if (issue == null || !id.equals(idOf(issue))) {
      ids.remove(id, entityId);
      return null;
    }
    return issue;
  }

  /**
   * The issue with the number in the project (found by a query, then cached under the id), or
   * null.
   */
  public Entity fromProjectAndId(long number, Entity project, String id) {
    if (EntityOperations.equals(project, null)) {
      return null;
    }
    Entity issue = QueryOperations.getFirst(QueryOperations.query(null, "Issue", new And(new LinkEqual("project", project), new PropertyEqual("numberInProject", number))));
    if (!EntityOperations.equals(issue, null) && id != null) {
      ids.put(id, issue.getId());
    }
    return issue;
  }

  private static String idOf(Entity issue) {
    Entity project = AssociationSemantics.getToOne(issue, "project");
    return PrimitiveAssociationSemantics.get(project, "shortName", String.class, null) + "-" + PrimitiveAssociationSemantics.get(issue, "numberInProject", Long.class, null);
  }

  private static Entity load(EntityId id) {
    TransientStoreSession session = DnqUtils.getCurrentTransientSession();
    if (session == null) {
      return null;
    }
    try {
      Entity issue = session.getEntity(id);
      return issue == null || EntityOperations.isRemoved(issue) ? null : issue;
    } catch (RuntimeException removed) {
      return null;
    }
  }
}

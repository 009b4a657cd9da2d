package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.links.persistent.SuppliedIssueLink;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

/**
 * The "issueLinkTypeAux" bean: the two link types the program itself relies on, "Duplicate"
 * (duplicates / is duplicated by) and "Subtask" (parent for / subtask of). Each is created the
 * first time it is asked for, if missing.
 */
public class IssueLinkTypeAux {
  public Entity getDuplicate() {
    return SuppliedIssueLink.DUPLICATE.findOrCreate();
  }

  public Entity getSubtask() {
    return SuppliedIssueLink.SUBTASK.findOrCreate();
  }

  /**
   * All link types but "Duplicate".
   */
  public Iterable<Entity> getLinkPrototypesExceptDuplicate() {
    Entity duplicate = getDuplicate();
    return EntityOperations.equals(duplicate, null) ? QueryOperations.queryGetAll("IssueLinkPrototype") : QueryOperations.exclude(QueryOperations.queryGetAll("IssueLinkPrototype"), QueryOperations.singleton(duplicate));
  }
}

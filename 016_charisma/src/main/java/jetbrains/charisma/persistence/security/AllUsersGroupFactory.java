/*
 * Returns the single user group flagged as the all-users group, and fails when it does not exist.
 * The lookup is tried once, then again after flushing the current transient session.
 */
package jetbrains.charisma.persistence.security;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AllUsersGroupFactory {

  /**
   * The entity argument is accepted but not kept; getOrCreate queries the store directly.
   */
  public AllUsersGroupFactory(Entity __thisEntity__) {
  }

  public Entity getOrCreate() {
    Entity result = QueryOperations.getFirst(QueryOperations.query(null, "UserGroup", new PropertyEqual("allUsersGroup", true)));
    if (EntityOperations.equals(result, null)) {
      // A group made earlier in this session may not be found by the query until the session is
      // flushed.
      DnqUtils.getCurrentTransientSession().flush();
      result = QueryOperations.getFirst(QueryOperations.query(null, "UserGroup", new PropertyEqual("allUsersGroup", true)));
      if (EntityOperations.equals(result, null)) {
        // Despite the method name, the group is never created here.
        throw new IllegalStateException("All Users group not found in database. Try to init UserGroupRoot first");
      }
    }

    return result;
  }
}

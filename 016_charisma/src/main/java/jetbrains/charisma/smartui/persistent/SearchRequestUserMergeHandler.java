/*
 * Moves a user's saved search queries into another user's search request when two accounts are
 * merged. When an account is deleted, it first removes that user's queries that have no share
 * group and then hands the rest to the "deletedUser" account. userMerged collects the names of the
 * destination's saved queries and then walks the source's saved queries. A query with a new name
 * is reattached as it is, while a name clash is settled by comparing query text and custom
 * ordering. userDeleted reuses userMerged after its own removal step, so that removal must run
 * first.
 */
package jetbrains.charisma.smartui.persistent;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.UserMergeHandler;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

public class SearchRequestUserMergeHandler implements UserMergeHandler {
  public SearchRequestUserMergeHandler() {
  }

  /**
   * When names match, the query texts are equal and neither query has a custom order, the source
   * query is left untouched on the source request rather than moved or deleted.
   */
  public void userMerged(Entity from, Entity into) {
    // Queries merged into the guest go to the deleted user instead
    if (((UserImpl) DnqUtils.getPersistentClassInstance(into, "User")).isGuest(into)) {
      into = (Entity) ServiceLocator.getBean("deletedUser");
    }

    // Names of the queries the destination already owns; an unset name reads as
    // IssueFolderImpl.getNullName(), so unnamed queries on both sides compare equal.
    final Entity destRequest = AssociationSemantics.getToOne(into, "searchRequest");
    final Iterable<String> destQueryNames = Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(destRequest, "savedQueries"))).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName());
      }
    });
    // Each source query ends up in one of three states: reattached under its own name, reattached
    // and renamed, or left where it is.
    Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(AssociationSemantics.getToOne(from, "searchRequest"), "savedQueries"))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        if (Sequence.fromIterable(destQueryNames).contains(PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName()))) {
          // Looks up the destination query that clashes by name; if several share that name, only
          // the first one returned is compared.
          Entity existingQuery = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(destRequest, "savedQueries"), "SavedQuery", new PropertyEqual("name", (String) PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName()))));
          // Same name but different content: move it anyway and rename it to keep both
          if (!((String) PrimitiveAssociationSemantics.get(existingQuery, "query", String.class, null)).equals(PrimitiveAssociationSemantics.get(it, "query", String.class, null)) || SpecialFolders.hasCustomOrder(existingQuery) || SpecialFolders.hasCustomOrder(it)) {
            // Reattaching to the destination happens before the rename. For example, a query
            // "Open" from a user with login "u1" becomes "Open_from_u1", and "<no user>" is
            // appended when the login is unset.
            AggregationAssociationSemantics.setManyToOne(destRequest, "savedQueries", "searchRequest", it);
            PrimitiveAssociationSemantics.set(it, "name", (String) PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName()) + "_from_" + (String) PrimitiveAssociationSemantics.get(from, "login", String.class, "<no user>"), String.class);
          }
        } else {
          // No clash, so the query keeps its name and simply changes owner.
          AggregationAssociationSemantics.setManyToOne(destRequest, "savedQueries", "searchRequest", it);
        }
      }
    });
  }

  /**
   * Deletes only queries whose share group is null, so shared queries survive and are then moved
   * by userMerged.
   */
  public void userDeleted(Entity deleted, Entity successor) {
    Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(AssociationSemantics.getToOne(deleted, "searchRequest"), "savedQueries"))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return EntityOperations.equals(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(it, "WatchFolder")).getShareGroup(it), null);
      }
    }).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        EntityOperations.remove(it);
      }
    });
    // The target is the "deletedUser" bean, and userMerged's guest check still applies to it.
    userMerged(deleted, (Entity) ServiceLocator.getBean("deletedUser"));
  }

  /**
   * Fixed value reported to whatever orders UserMergeHandler instances.
   */
  public Integer priority() {
    return 10000;
  }
}

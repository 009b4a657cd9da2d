package jetbrains.charisma.persistence.security;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.persistent.IssueAccessUtil;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.query.LinkNotNull;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permissions;

/**
 * Filters issues down to those a user may read (bean "permissions"). Drafts (issues with a draft
 * owner) and deleted issues are dropped (by the query engine) unless a method says it keeps them.
 * The access checks go through the issues in the order they come.
 */
public class PermissionsImpl implements Permissions {

  public Iterable<Entity> excludeDraftsAndDeleted(Iterable<Entity> entities) {
    return QueryOperations.exclude(QueryOperations.exclude(entities, drafts()), QueryOperations.query(null, "Issue", new PropertyEqual("deleted", true)));
  }

  public Iterable<Entity> apply(Entity user, Iterable<Entity> entities) {
    return readable(user, excludeDraftsAndDeleted(entities));
  }

  /**
   * Drafts stay readable to their owners only; deleted issues to whoever may read them.
   */
  public Iterable<Entity> applyPreserveDraftsAndDeleted(Entity user, Iterable<Entity> entities) {
    return readable(user, entities);
  }

  /**
   * @param listOfProjects the projects in which the user may read issues
   */
  public Iterable<Entity> apply(Entity user, Iterable<Entity> entities, Collection<Entity> listOfProjects) {
    return inProjects(user, excludeDraftsAndDeleted(entities), idsOf(listOfProjects, null));
  }

  public Iterable<Entity> apply(Entity user, boolean includeDeleted, Iterable<Entity> entities) {
    return readable(user, (includeDeleted ? QueryOperations.exclude(entities, drafts()) : excludeDraftsAndDeleted(entities)));
  }

  /**
   * For issues already cleared of drafts and deleted ones (a search result).
   *
   * @param readProjects     the projects in which the user may read issues
   * @param positiveProjects the projects the search is restricted to; empty when it is not
   */
  public Iterable<Entity> apply(Entity user, Iterable<Entity> entities, Collection<Entity> readProjects, Set<EntityId> positiveProjects) {
    return inProjects(user, entities, idsOf(readProjects, (positiveProjects == null || positiveProjects.isEmpty() ? null : positiveProjects)));
  }

  private static Iterable<Entity> drafts() {
    return QueryOperations.query(null, "Issue", new LinkNotNull("draftOwner"));
  }

  private static Set<EntityId> idsOf(Collection<Entity> projects, Set<EntityId> within) {
    Set<EntityId> ids = new HashSet<EntityId>();
    for (Entity project : projects) {
      if (within == null || within.contains(project.getId())) {
        ids.add(project.getId());
      }
    }
    return ids;
  }

  private static Iterable<Entity> readable(final Entity user, Iterable<Entity> issues) {
    return Sequence.fromIterable(issues).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity issue) {
        // an issue's comments (IssueImpl.getAccessibleComments) are read through their own class
        if ("IssueComment".equals(issue.getType())) {
          return ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(issue, "IssueComment")).isAccessible(user, Operation.READ, issue);
        }
        return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(Operation.READ, user, issue);
      }
    });
  }

  /**
   * An issue of one of the projects is readable by its reporter and by the users its visibility
   * lets in; an issue of another project only by a reporter who may create issues there.
   */
  private static Iterable<Entity> inProjects(final Entity user, Iterable<Entity> issues, final Set<EntityId> projectIds) {
    return Sequence.fromIterable(issues).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity issue) {
        if (user == null) {
          return false;
        }
        boolean reporter = EntityOperations.equals(AssociationSemantics.getToOne(issue, "reporter"), user);
        Entity project = AssociationSemantics.getToOne(issue, "project");
        if (project != null && projectIds.contains(project.getId())) {
          return reporter || IssueAccessUtil.isSecuredIssueAccessible(issue, user, null, null);
        }
        return reporter && ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(Operation.READ, user, issue);
      }
    });
  }
}

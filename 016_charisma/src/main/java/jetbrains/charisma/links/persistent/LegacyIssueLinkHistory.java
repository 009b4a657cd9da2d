/*
 * Reads the link history of an issue stored in the legacy form, where each link is its own entity
 * reached through issueLinks2 and carries source and target references. The history is built from
 * the links of one issue version that are absent from another version. Links whose far end is a
 * draft or is not READ-accessible are dropped, and each remaining link is wrapped as a LegacyLink
 * seen from the current issue.
 */
package jetbrains.charisma.links.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;

public class LegacyIssueLinkHistory extends IssueLinkHistory {

  /**
   * The far end of each link is judged relative to current, not fromIssue, so current must be an
   * end of every remaining link for the draft and access checks to look at the right issue.
   */
  protected Iterable<Link> getAccessibleNonDraftLinksExcepting(final Entity current, Entity fromIssue, Entity exceptedIssueVersion) {
    return Sequence.fromIterable(whereAccessibleNonDrfat(current, QueryOperations.exclude(AssociationSemantics.getToMany(fromIssue, "issueLinks2"), AssociationSemantics.getToMany(exceptedIssueVersion, "issueLinks2")))).select(new ISelector<Entity, Link>() {
      public Link select(Entity it) {
        return new LegacyLink(current, it);
      }
    });
  }

  private static Iterable<Entity> whereAccessibleNonDrfat(final Entity fromIssue, Iterable<Entity> links) {
    return Sequence.fromIterable(links).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        Entity toIssue = getOpposite(fromIssue, it);
        return !(((IssueImpl) DnqUtils.getPersistentClassInstance(toIssue, "Issue")).isDraft(toIssue)) && ((IssueImpl) DnqUtils.getPersistentClassInstance(toIssue, "Issue")).isAccessible(Operation.READ, toIssue);
      }
    });
  }

  /**
   * A link whose source is the given issue counts as outward and yields its target; any other link
   * yields its source.
   */
  private static Entity getOpposite(Entity issue, Entity link) {
    return isOutward(issue, link) ? AssociationSemantics.getToOne(link, "target") : AssociationSemantics.getToOne(link, "source");
  }

  private static boolean isOutward(Entity issue, Entity link) {
    return EntityOperations.equals(AssociationSemantics.getToOne(link, "source"), issue);
  }
}

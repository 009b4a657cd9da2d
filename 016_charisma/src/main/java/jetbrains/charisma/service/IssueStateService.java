/*
 * Keeps an issue's resolved timestamp in line with its resolution status. On the first resolve it
 * also removes tags whose watch rules ask for untagging on resolve. When the issue is resolved and
 * has no timestamp, the current time is stored; when it is not resolved, any stored timestamp is
 * cleared. Only tags that the issue already had before the current transaction are considered.
 */
package jetbrains.charisma.service;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.plugins.IssueResolutionStatusProvider;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.watchFolder.RuleType;
import jetbrains.youtrack.core.watchFolder.WatchRuleImpl;

public class IssueStateService {
  public static void updateResolvedDateAndUntag(final Entity issue) {
    IssueResolutionStatusProvider issueResolvedStatusProvider = (IssueResolutionStatusProvider) ServiceLocator.getBean("issueResolvedStatusProvider");
    if (issueResolvedStatusProvider.isResolved(issue)) {
      // Timestamping and untagging happen only when an issue without a timestamp is resolved; an
      // issue that already has a timestamp is left alone, so untagging runs once per resolve.
      if (DateTimeOperations.isNull((Long) PrimitiveAssociationSemantics.get(issue, "resolved", null))) {
        PrimitiveAssociationSemantics.set(issue, "resolved", System.currentTimeMillis());
        // Tags linked in this transaction are excluded, so a tag added at the same moment the
        // issue is resolved is not removed again.
        final EntityIterable addedInCurrentTransaction = ((TransientEntity) issue).getAddedLinks("tags");
        Iterable<Entity> tagsFresh = Sequence.fromIterable(AssociationSemantics.getToMany(issue, "tags")).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return !(addedInCurrentTransaction.contains(it));
          }
        });
        for (Entity watchRule : Sequence.fromIterable(QueryOperations.selectManyDistinct(tagsFresh, "watchRules"))) {
          if (EntityOperations.equals(watchRule, null)) {
            continue;
          }
          // The tag is removed only if the rule's owner is the owner of its watch folder and the
          // rule is of the untag-on-resolve type; the watch folder itself is cast to a tag for
          // removal.
          if (EntityOperations.equals(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(watchRule, "watchFolder"), "WatchFolder")).getOwner(AssociationSemantics.getToOne(watchRule, "watchFolder")), AssociationSemantics.getToOne(watchRule, "owner")) && ((WatchRuleImpl) (Object) DnqUtils.getPersistentClassInstance(watchRule, "WatchRule")).is(RuleType.UNTAG_ON_RESOLVE, watchRule)) {
            UndirectedAssociationSemantics.removeManyToMany(issue, "tags", "issues", DnqUtils.cast(AssociationSemantics.getToOne(watchRule, "watchFolder"), "IssueTag"));
          }
        }
      }
    } else if ((Long) PrimitiveAssociationSemantics.get(issue, "resolved", null) != null) {
      PrimitiveAssociationSemantics.set(issue, "resolved", null);
    }
  }
}

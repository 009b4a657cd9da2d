/*
 * When two user accounts are merged, carries the watch rules of the account being merged away over
 * to the target account. Nothing is moved when the target is a guest.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.UserMergeHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.watchFolder.WatchRuleImpl;

public class WatchRuleUserMergeHandler implements UserMergeHandler {
  @Override
  public void userMerged(Entity from, Entity into) {
    UserImpl intoUser = (UserImpl) DnqUtils.getPersistentClassInstance(into, "User");
    if (!intoUser.isGuest(into)) {
      // For each watch rule of the source, look for a target rule on the same watchFolder. If
      // there is one, the source rule is merged into it with WatchRuleImpl.merge; otherwise the
      // source rule is handed to the target by changing its owner. At most one target rule per
      // folder is used, because only the first match is taken.
      for (Entity wr : Sequence.fromIterable(AssociationSemantics.getToMany(from, "watchRules"))) {
        Entity myWr = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(into, "watchRules"), "WatchRule", new LinkEqual("watchFolder", AssociationSemantics.getToOne(wr, "watchFolder"))));
        if (!EntityOperations.equals(myWr, null)) {
          WatchRuleImpl myRule = (WatchRuleImpl) (Object) DnqUtils.getPersistentClassInstance(myWr, "WatchRule");
          myRule.merge(wr, myWr);
        } else {
          UndirectedAssociationSemantics.setManyToOne(into, "watchRules", "owner", wr);
        }
      }
    }
  }

  @Override
  public void userDeleted(Entity deleted, Entity successor) {
    // no op
  }

  @Override
  public Integer priority() {
    return 10000;
  }
}

/*
 * Before constraints are checked on an issue update, clears the tmp flag of a draft issue, unless
 * that flag changed in the same update.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.application.RuleEngine;

public class TmpDraftListener extends EntityAdapter<Entity> {
  @Override
  public void updatedSyncBeforeConstraints(Entity old, Entity current) {
    // The hasChanges check keeps a flag that this very transaction set. The isIgnoreThread check
    // leaves alone updates from threads the rule engine ignores, such as the silent jobs of
    // UserActionJobContainer.
    if (!((RuleEngine) ServiceLocator.getBean("ruleEngine")).isIgnoreThread() &&
      ((IssueImpl) DnqUtils.getPersistentClassInstance(current, "Issue")).isDraft(current) &&
      (Boolean) PrimitiveAssociationSemantics.get(current, "tmp", Boolean.class, null) &&
      !(EntityOperations.hasChanges((TransientEntity) current, "tmp")))
    {
      // clear the tmp flag of a draft unless the flag itself was set in this change
      PrimitiveAssociationSemantics.set(current, "tmp", Boolean.valueOf(false), Boolean.class);
    }
  }
}

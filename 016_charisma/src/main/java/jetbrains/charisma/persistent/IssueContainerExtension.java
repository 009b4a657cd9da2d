/*
 * Picks a container by the issue's draft state: draft issues are wrapped in DraftIssueContaier,
 * all others in ReportedIssue, each around the same entity.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueContainerExtension {

  public IssueContainerExtension() {
  }

  public static IssueContainer getContainer(final Entity _this) {
    if (((IssueImpl) DnqUtils.getPersistentClassInstance(_this, "Issue")).isDraft(_this)) {
      return new DraftIssueContaier(_this);
    } else {
      return new ReportedIssue(_this);
    }
  }

}

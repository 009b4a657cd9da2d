package jetbrains.charisma.persistent;

import java.util.ArrayList;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;

/**
 * The "competitorIssueLinks" bean: the providers of links to the originals of imported issues.
 */
public class CompetitorIssueLinksProviders {
  private List<CompetitorIssueLinksProvider> providers = new ArrayList<CompetitorIssueLinksProvider>();

  public void setProviders(List<CompetitorIssueLinksProvider> providers) {
    this.providers = providers;
  }

  public List<CompetitorIssueLinksProvider> getProviders() {
    return providers;
  }

  /**
   * The first provider that knows the issue, or null when it was not imported.
   */
  public CompetitorIssueLinksProvider forIssue(Entity issue) {
    if (issue == null) {
      return null;
    }
    for (CompetitorIssueLinksProvider provider : providers) {
      if (provider.accepts(issue)) {
        return provider;
      }
    }
    return null;
  }
}

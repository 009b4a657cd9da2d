package jetbrains.charisma.timeTracking;

import jetbrains.charisma.persistent.WorkItemsTextProvider;
import jetbrains.exodus.entitystore.Entity;

/**
 * The "workItemsTextProvider" bean: the text the index keeps of an issue's work items.
 */
public class WorkItemsTextProviderImpl implements WorkItemsTextProvider {
  public String getWorkItemsText(Entity issue) {
    // The tree holds no work item model (see TimeTrackingProviderImpl): no issue has work item text.
    return "";
  }
}

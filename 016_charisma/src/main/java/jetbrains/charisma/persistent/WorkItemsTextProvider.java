package jetbrains.charisma.persistent;

import jetbrains.exodus.entitystore.Entity;

/**
 * Gives the text index the text of an issue's work items (bean "workItemsTextProvider").
 */
public interface WorkItemsTextProvider {
  String getWorkItemsText(Entity issue);
}

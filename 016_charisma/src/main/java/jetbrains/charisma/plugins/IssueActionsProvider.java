package jetbrains.charisma.plugins;

import jetbrains.exodus.entitystore.Entity;

/**
 * Offers actions for the issues of the given projects (one project per issue, see
 * IssueActionsProviders).
 */
public interface IssueActionsProvider {
  Iterable<IssueAction> getActions(Iterable<Entity> projects);
}

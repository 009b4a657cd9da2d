package jetbrains.charisma.plugins;

import jetbrains.exodus.entitystore.Entity;

/**
 * The "issueResolvedStatusProvider" bean: decides whether an issue is resolved (from its state
 * fields).
 */
public interface IssueResolutionStatusProvider {
  boolean isResolved(Entity issue);
}

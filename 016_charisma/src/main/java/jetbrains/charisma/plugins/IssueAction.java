package jetbrains.charisma.plugins;

import jetbrains.exodus.entitystore.Entity;

/**
 * An action a plugin offers on issues (shown in the issue toolbar).
 */
public interface IssueAction {
  String getName();

  String getDescription();

  /**
   * Whether the action can be run on the issue by the current user.
   */
  boolean isApplicable(Entity issue);

  void execute(Entity issue);
}

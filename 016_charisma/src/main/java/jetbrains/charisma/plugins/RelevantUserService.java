package jetbrains.charisma.plugins;

import jetbrains.exodus.entitystore.Entity;

/**
 * Suggests users to mention or reply to in the comments of issues (bean "relevantUserService"):
 * the users related to the issues come first, then the other users the current user may see.
 */
public interface RelevantUserService {
  /**
   * @param prefix start of the login or name to match; null matches every user
   */
  Iterable<Entity> suggestUsers(String prefix, Iterable<Entity> issues);
}

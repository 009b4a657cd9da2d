package jetbrains.charisma.smartui.parser.search;

import jetbrains.exodus.entitystore.Entity;

/**
 * Whether a user's searches without an explicit sort are ordered by relevance or by the time the
 * issues were updated (bean "userDefaultSort").
 */
public interface UserDefaultSort {
  boolean isRelevance(Entity user);

  void setSortingByRelevance(Entity user, boolean relevance);
}

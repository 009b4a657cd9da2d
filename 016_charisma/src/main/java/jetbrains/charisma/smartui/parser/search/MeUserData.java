/*
 * Tests users and filters watch rules against parsed query data.
 */
package jetbrains.charisma.smartui.parser.search;

import jetbrains.exodus.entitystore.Entity;

public interface MeUserData {
  boolean hasUser(Entity user);

  Iterable<Entity> filterWatchRules(Iterable<Entity> watchRules);
}

package jetbrains.charisma.smartui.content;

import jetbrains.exodus.entitystore.Entity;

/**
 * The tags a user can put on issues, as the tag menus of the issue pages offer them.
 */
public interface UserTagsProvider {
  /**
   * The user's tags whose names match the query (by prefix of their words); all of the user's
   * tags for a null or blank query.
   */
  Iterable<Entity> findTagsInPrefixTree(Entity user, String query);

  /**
   * The given tags, most relevant for the project first (the tags used in the project before the
   * others).
   */
  Iterable<Entity> sortByRelevance(Entity project, Iterable<Entity> tags, Entity user);
}

package jetbrains.charisma.smartui.watchFolder;

import jetbrains.exodus.entitystore.Entity;

/**
 * The "starService" bean: each user's star, the tag that marks the issues he starred.
 */
public interface StarService {
  /**
   * The user's star tag, or null when he has none.
   */
  Entity findStar(Entity user);

  /**
   * The user's star tag, made when he has none; null when it cannot be made.
   */
  Entity findOrCreateStar(Entity user);

  boolean isStar(Entity tag);

  /**
   * The name of star tags, in the server's locale.
   */
  String getStarName();
}

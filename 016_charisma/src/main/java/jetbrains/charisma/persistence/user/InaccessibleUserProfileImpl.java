package jetbrains.charisma.persistence.user;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * The profile of the super users (system, deleted, external service users), which no one signs
 * in with.
 */
public class InaccessibleUserProfileImpl extends UserProfileImpl {
  private static String __ENTITY_TYPE__ = "InaccessibleUserProfile";

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }
}

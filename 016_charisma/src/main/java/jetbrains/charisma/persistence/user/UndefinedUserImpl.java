package jetbrains.charisma.persistence.user;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A system user for an author that is not known (e.g. an imported change whose author is not in
 * the tracker).
 */
public class UndefinedUserImpl extends SystemUserImpl {
  private static String __ENTITY_TYPE__ = "UndefinedUser";

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }
}

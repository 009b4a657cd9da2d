package jetbrains.charisma.persistence.user;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * The system user that stands in for deleted users (bean "deletedUser"): what a deleted user
 * authored keeps this user as its author.
 */
public class DeletedUserImpl extends SystemUserImpl {
  private static String __ENTITY_TYPE__ = "DeletedUser";

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }
}

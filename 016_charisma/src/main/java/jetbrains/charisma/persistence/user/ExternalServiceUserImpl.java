package jetbrains.charisma.persistence.user;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * The user an external service acts as (UserImpl.isService is true for it); it has every
 * permission, as SuperUserImpl.
 */
public class ExternalServiceUserImpl extends SuperUserImpl {
  private static String __ENTITY_TYPE__ = "ExternalServiceUser";

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }
}

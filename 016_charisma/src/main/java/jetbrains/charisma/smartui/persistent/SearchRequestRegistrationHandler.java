/*
 * Creates a SearchRequest for each user passed to register; registerSuperUser creates none.
 */
package jetbrains.charisma.smartui.persistent;

import jetbrains.charisma.persistence.user.UserRegistrationHandler;
import jetbrains.exodus.entitystore.Entity;

public class SearchRequestRegistrationHandler implements UserRegistrationHandler {

  @Override
  public void register(Entity user) {
    SearchRequestImpl.constructor(user);
  }

  @Override
  public void registerSuperUser(Entity user) {
  }

}

/*
 * Hooks the bundle and field audit listeners into the entity event system once the service locator
 * has finished initializing.
 */
package jetbrains.charisma.customfields.complex.user;

import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy;

public class UserBundleTypeAuditListenerServiceLocatorListener extends ServiceLocatorAdapter {
  public UserBundleTypeAuditListenerServiceLocatorListener() {
  }

  /**
   * Registers one new listener per entity type; each type string must match the entity whose links
   * and properties that listener reads.
   */
  public void onAfterInit() {
    EventsMultiplexerLegacy.getInstance().addListener("UsersBundle", UserBundleTypeAuditListener.createUsersBundleListener());
    EventsMultiplexerLegacy.getInstance().addListener("UserCustomFieldDefaults", UserBundleTypeAuditListener.createBundleFieldDefaultsAuditListener());
    EventsMultiplexerLegacy.getInstance().addListener("UserProjectCustomField", UserBundleTypeAuditListener.createUserProjectCFListener());
  }
}

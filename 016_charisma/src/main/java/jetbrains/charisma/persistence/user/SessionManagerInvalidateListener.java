/*
 * Registers, on construction, a listener for User entity events. The listener asks the session
 * manager to invalidate a user's sessions asynchronously when the user's banned state changes or
 * the user is removed.
 */
package jetbrains.charisma.persistence.user;

import jetbrains.charisma.maintenance.SessionManager;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class SessionManagerInvalidateListener {
  public SessionManagerInvalidateListener() {
    addListeners();
  }

  private void addListeners() {
    EventsMultiplexerLegacy.getInstance().addListener("User", new EntityAdapter<Entity>() {
      public void updatedSyncAfterConstraints(Entity oldValue, final Entity value) {
        // Checked on the old value through the User persistent class; updates that leave banned
        // unchanged do nothing.
        if (((UserImpl) DnqUtils.getPersistentClassInstance(oldValue, "User")).bannedHasChanges(oldValue)) {
          ((SessionManager) ServiceLocator.getBean("sessionManager")).asyncInvalidateSession(value);
        }
      }

      // Removal always triggers invalidation, with no condition.
      @Override
      public void removedAsync(Entity removed) {
        ((SessionManager) ServiceLocator.getBean("sessionManager")).asyncInvalidateSession(removed);
      }
    });
  }
}

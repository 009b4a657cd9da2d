/*
 * Callback run on user registration, split for super users.
 */
package jetbrains.charisma.persistence.user;

import jetbrains.exodus.entitystore.Entity;

public interface UserRegistrationHandler {
    void register(Entity user);

    void registerSuperUser(Entity user);
}

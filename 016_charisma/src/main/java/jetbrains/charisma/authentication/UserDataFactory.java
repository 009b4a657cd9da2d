package jetbrains.charisma.authentication;

import jetbrains.exodus.entitystore.Entity;

/**
 * Makes the data an authentication module keeps about a user it brought in (a "BaseUserData"
 * entity); the caller links it to the user.
 */
public interface UserDataFactory {
  Entity createUserData();
}

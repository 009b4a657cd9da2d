package jetbrains.charisma.authentication;

import jetbrains.exodus.entitystore.Entity;

/**
 * The "authenticationManager" bean: checks credentials and ends sessions.
 */
public interface IAuthenticationManager {
  /**
   * The user the credentials belong to, or null when they are wrong (or the user is banned).
   */
  Entity authorize(LoginContext context);

  /**
   * Ends the session of the current request; the browser goes to the login page and, after the
   * next login, back to the given location.
   */
  void logout(String location);

  /**
   * As logout(location), for the given user's session (null: the current one).
   */
  void logout(String location, Entity user);

  /**
   * Where a link that logs out leads.
   */
  Logout getLogout();

  interface Logout {
    String url();
  }
}

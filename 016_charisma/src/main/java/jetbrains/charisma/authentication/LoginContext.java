/*
 * Holds the login and password of one attempt, fixed at construction;
 * AuthenticationManagerImpl.authorize refuses it when either is null.
 */
package jetbrains.charisma.authentication;

/**
 * The credentials of a login attempt.
 */
public class LoginContext {
  private final String login;
  private final String password;

  public LoginContext(String login, String password) {
    this.login = login;
    this.password = password;
  }

  public String getLogin() {
    return login;
  }

  public String getPassword() {
    return password;
  }
}

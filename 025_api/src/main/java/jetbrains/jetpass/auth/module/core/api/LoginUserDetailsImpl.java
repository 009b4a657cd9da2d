/*
 * Extends BaseCoreUserDetailsImpl with one nullable login string. The login constructor runs the
 * no-arg constructor first, then stores the login through setLogin. equals and hashCode both fold
 * in the superclass result, so two instances match only when their base state and login both
 * match.
 */
package jetbrains.jetpass.auth.module.core.api;

import jetbrains.jetpass.auth.module.core.rest.client.api.LoginUserDetails;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LoginUserDetailsImpl extends BaseCoreUserDetailsImpl implements LoginUserDetails {

  @Nullable
  private String myLogin;

  public LoginUserDetailsImpl() {
    super();
  }

  public LoginUserDetailsImpl(@NotNull final String login) {
    this();
    setLogin(login);
  }

  @Nullable
  public String getLogin() {
    return myLogin;
  }

  public void setLogin(@Nullable final String value) {
    myLogin = value;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    // instanceof also accepts subclasses.
    if (!(o instanceof LoginUserDetailsImpl)) return false;
    if (!super.equals(o)) return false;

    LoginUserDetailsImpl that = (LoginUserDetailsImpl) o;

    // Two null logins count as equal.
    return myLogin != null ? myLogin.equals(that.myLogin) : that.myLogin == null;

  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    // A null login adds 0, e.g. base hash 7 gives 31*7 = 217.
    result = 31 * result + (myLogin != null ? myLogin.hashCode() : 0);
    return result;
  }
}

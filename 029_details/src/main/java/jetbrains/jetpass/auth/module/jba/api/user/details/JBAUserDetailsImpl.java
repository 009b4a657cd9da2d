/*
 * Keeps a user's login, full name and change-password URL on top of the inherited user details,
 * and extends the parent's equality and hash so all three fields count; changing a field after the
 * object is placed in a hash-based collection changes its hash.
 */
package jetbrains.jetpass.auth.module.jba.api.user.details;

import jetbrains.jetpass.auth.module.jba.rest.client.api.JBAUserDetails;
import jetbrains.jetpass.pojo.api.authority.BaseUserDetailsImpl;

public class JBAUserDetailsImpl extends BaseUserDetailsImpl implements JBAUserDetails {

  private String myLogin;
  private String myFullName;
  private String myChangePasswordUrl;

  public String getLogin() {
    return myLogin;
  }

  public void setLogin(String login) {
    myLogin = login;
  }

  public String getFullName() {
    return myFullName;
  }

  public void setFullName(String fullName) {
    myFullName = fullName;
  }

  public String getChangePasswordUrl() {
    return myChangePasswordUrl;
  }

  public void setChangePasswordUrl(String changePasswordUrl) {
    myChangePasswordUrl = changePasswordUrl;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;

    // A null argument fails this check, and subclass instances pass it.
    if (!(other instanceof JBAUserDetailsImpl)) return false;
    // Inherited fields must match too, which mirrors hashCode starting from super.hashCode().
    if (!super.equals(other)) return false;

    final JBAUserDetailsImpl that = (JBAUserDetailsImpl)other;

    // Two null values count as equal; null and non-null do not.
    if (myLogin != null ? !myLogin.equals(that.myLogin) : that.myLogin != null) {
      return false;
    }
    if (myFullName != null ? !myFullName.equals(that.myFullName) : that.myFullName != null) {
      return false;
    }
    return myChangePasswordUrl != null ? myChangePasswordUrl.equals(that.myChangePasswordUrl) : that.myChangePasswordUrl == null;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    // A null field adds 0, so with all three null the result is 29791 times the parent hash.
    result = 31 * result + (myLogin != null ? myLogin.hashCode() : 0);
    result = 31 * result + (myFullName != null ? myFullName.hashCode() : 0);
    result = 31 * result + (myChangePasswordUrl != null ? myChangePasswordUrl.hashCode() : 0);
    return result;
  }
}

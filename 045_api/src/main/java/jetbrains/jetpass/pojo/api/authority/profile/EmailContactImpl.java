/*
 * Contact carrying one email address, with the verified flag set through the inherited
 * setVerified. Equality and hash code use only the email, so two contacts with the same address
 * but different verification compare equal, and the getClass check in equals keeps subclasses from
 * matching.
 */
package jetbrains.jetpass.pojo.api.authority.profile;

import jetbrains.jetpass.api.authority.profile.EmailContact;

public class EmailContactImpl extends ContactImpl implements EmailContact {
  private String myEmail;

  public EmailContactImpl() {
  }

  public EmailContactImpl(String email) {
    setEmail(email);
  }

  public EmailContactImpl(String email, boolean verified) {
    setEmail(email);
    setVerified(verified);
  }

  public String getEmail() {
    return myEmail;
  }

  public void setEmail(String value) {
    myEmail = value;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    EmailContactImpl that = (EmailContactImpl) o;

    return myEmail != null ? myEmail.equals(that.myEmail) : that.myEmail == null;

  }

  @Override
  public int hashCode() {
    return myEmail != null ? myEmail.hashCode() : 0;
  }

  @Override
  public String toString() {
    // Shows a placeholder instead of null when no email is set.
    return getEmail() != null ? getEmail() : "[empty email]";
  }
}

package jetbrains.jetpass.pojo.api.authority;

import java.util.Calendar;

import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.api.authority.details.UserDetails;
import jetbrains.jetpass.api.authority.module.AuthModule;
import jetbrains.jetpass.api.authority.profile.EmailContact;
import jetbrains.jetpass.pojo.api.IdItemImpl;

/**
 * Details for some user.
 */
public class BaseUserDetailsImpl extends IdItemImpl implements UserDetails {

  // Fields

  private User myUser;
  private AuthModule myAuthModule;
  private String myAuthModuleName;
  private EmailContact myEmail;
  private Calendar myLastAccessTime;
  private String myLastAccessAddress;
  private String myLastAccessUserAgent;

  // Constructors

  public BaseUserDetailsImpl() {
  }

  // Getters and setters

  public User getUser() {
    return myUser;
  }

  public void setUser(User value) {
    myUser = value;
  }

  public AuthModule getAuthModule() {
    return myAuthModule;
  }

  public void setAuthModule(AuthModule value) {
    myAuthModule = value;
  }

  /**
   * Name of the AuthModule (or HubSso) where user is authenticated.
   */
  public String getAuthModuleName() {
    return myAuthModuleName;
  }

  /**
   * Name of the AuthModule (or HubSso) where user is authenticated.
   */
  public void setAuthModuleName(String value) {
    myAuthModuleName = value;
  }

  /**
   * User email as returned by AuthModule.
   *
   */
  public EmailContact getEmail() {
    return myEmail;
  }

  /**
   * User email as returned by AuthModule.
   *
   */
  public void setEmail(EmailContact value) {
    myEmail = value;
  }

  /**
   * Last user access time
   *
   */
  public Calendar getLastAccessTime() {
    return myLastAccessTime;
  }

  /**
   * Last user access time
   *
   */
  public void setLastAccessTime(Calendar value) {
    myLastAccessTime = value;
  }

  /**
   * Last user access ip address
   *
   */
  public String getLastAccessAddress() {
    return myLastAccessAddress;
  }

  /**
   * Last user access ip address
   *
   */
  public void setLastAccessAddress(String value) {
    myLastAccessAddress = value;
  }

  /**
   * Last user access web User-Agent
   *
   */
  public String getLastAccessUserAgent() {
    return myLastAccessUserAgent;
  }

  /**
   * Last user access web User-Agent
   *
   */
  public void setLastAccessUserAgent(String value) {
    myLastAccessUserAgent = value;
  }

  /**
   * Equal only if the ids match through IdItemImpl, which needs a non-null id, and user, auth
   * module, module name and email also match. Last access time, address and user agent are
   * ignored.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof BaseUserDetailsImpl)) return false;
    if (!super.equals(o)) return false;

    BaseUserDetailsImpl that = (BaseUserDetailsImpl) o;

    // User and auth module are compared by id, not by their own equals. A non-null user or module
    // must have a non-null id, or this throws NullPointerException.
    if (myUser != null ? that.myUser == null || !myUser.getId().equals(that.myUser.getId()) : that.myUser != null) return false;
    if (myAuthModule != null ? that.myAuthModule == null || !myAuthModule.getId().equals(that.myAuthModule.getId()) : that.myAuthModule != null) return false;
    if (myAuthModuleName != null ? !myAuthModuleName.equals(that.myAuthModuleName) : that.myAuthModuleName != null)
      return false;
    if (myEmail != null ? !myEmail.equals(that.myEmail) : that.myEmail != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals, so equal details hash alike. With id hash h and every other
    // field null, the result is h * 31^4 = h * 923521, wrapping on int overflow.
    int result = super.hashCode();
    result = 31 * result + (myUser != null ? myUser.getId().hashCode() : 0);
    result = 31 * result + (myAuthModule != null ? myAuthModule.getId().hashCode() : 0);
    result = 31 * result + (myAuthModuleName != null ? myAuthModuleName.hashCode() : 0);
    result = 31 * result + (myEmail != null ? myEmail.hashCode() : 0);
    return result;
  }
}

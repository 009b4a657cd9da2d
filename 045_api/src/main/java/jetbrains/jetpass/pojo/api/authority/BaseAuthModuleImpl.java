/*
 * Plain settings holder for an auth module. It extends the named item with ordering, an account
 * count, a type name, a server URL, a disabled flag and auto-join groups. Nothing is validated or
 * derived apart from boxing the disabled flag.
 */
package jetbrains.jetpass.pojo.api.authority;

import jetbrains.jetpass.api.authority.UserGroup;
import jetbrains.jetpass.api.authority.module.AuthModule;
import jetbrains.jetpass.pojo.api.NamedItemImpl;

public class BaseAuthModuleImpl extends NamedItemImpl implements AuthModule {

  private Integer myOrdinal;
  private Integer myAccountsSize;
  private String myTypeName;
  private String myServerUrl;
  /**
   * A primitive, unlike the other fields, so it reads false until set and is never null.
   */
  private boolean myDisabled;
  private Iterable<UserGroup> myAutoJoinGroups;

  public BaseAuthModuleImpl() {
  }

  /**
   * Boxes the primitive flag, so this never returns null.
   */
  public Boolean isDisabled() {
    return getDisabled();
  }

  public Integer getOrdinal() {
    return myOrdinal;
  }

  public void setOrdinal(Integer value) {
    myOrdinal = value;
  }

  public Integer getAccountsSize() {
    return myAccountsSize;
  }

  public void setAccountsSize(Integer value) {
    myAccountsSize = value;
  }

  public String getTypeName() {
    return myTypeName;
  }

  public void setTypeName(String value) {
    myTypeName = value;
  }

  public String getServerUrl() {
    return myServerUrl;
  }

  public void setServerUrl(String value) {
    myServerUrl = value;
  }

  public boolean getDisabled() {
    return myDisabled;
  }

  /**
   * The argument is unboxed into the primitive field, so passing null throws NullPointerException.
   */
  public void setDisabled(Boolean value) {
    myDisabled = value;
  }

  @Override
  public Iterable<UserGroup> getAutoJoinGroups() {
    return myAutoJoinGroups;
  }

  /**
   * UserGroups which {@link jetbrains.jetpass.api.authority.User}s should be added to when creating new users.
   *
   */
  public void setAutoJoinGroups(Iterable<UserGroup> value) {
    myAutoJoinGroups = value;
  }

}

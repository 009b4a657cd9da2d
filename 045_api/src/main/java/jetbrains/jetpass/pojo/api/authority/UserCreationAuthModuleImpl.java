/*
 * Adds a boxed flag to the base auth module saying whether new users may be created.
 */
package jetbrains.jetpass.pojo.api.authority;

import jetbrains.jetpass.api.authority.module.UserCreationAuthModule;

public class UserCreationAuthModuleImpl extends BaseAuthModuleImpl implements UserCreationAuthModule {

  private Boolean myAllowedCreateNewUsers;

  public UserCreationAuthModuleImpl() {
  }

  /**
   * Returns the stored Boolean unchanged, so null means it was never set.
   */
  public Boolean isAllowedCreateNewUsers() {
    return getAllowedCreateNewUsers();
  }

  public Boolean getAllowedCreateNewUsers() {
    return myAllowedCreateNewUsers;
  }

  public void setAllowedCreateNewUsers(Boolean value) {
    myAllowedCreateNewUsers = value;
  }

}

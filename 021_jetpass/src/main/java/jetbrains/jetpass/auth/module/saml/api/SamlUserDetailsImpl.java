package jetbrains.jetpass.auth.module.saml.api;

import jetbrains.jetpass.auth.module.saml.rest.client.api.SamlUserDetails;
import jetbrains.jetpass.pojo.api.authority.BaseUserDetailsImpl;

/**
 * A SAML identity as read from the identity provider's response. All fields are null until set.
 */
public class SamlUserDetailsImpl extends BaseUserDetailsImpl implements SamlUserDetails {
  private String myNameId;
  private String myLogin;
  private String myFullName;

  public String getNameId() {
    return myNameId;
  }

  public void setNameId(String value) {
    myNameId = value;
  }

  public String getLogin() {
    return myLogin;
  }

  public void setLogin(String value) {
    myLogin = value;
  }

  public String getFullName() {
    return myFullName;
  }

  public void setFullName(String value) {
    myFullName = value;
  }
}

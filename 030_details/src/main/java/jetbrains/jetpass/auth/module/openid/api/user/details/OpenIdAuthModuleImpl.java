/*
 * Holds the settings of an OpenID authentication module on top of the shared external-module base:
 * attribute schema identifiers for email, names and avatar, plus a URL pattern, an icon URL and an
 * email-verified flag. Each interface getter returns its field as stored, with no defaults or
 * validation.
 */
package jetbrains.jetpass.auth.module.openid.api.user.details;

import jetbrains.jetpass.auth.module.api.ExternalAuthModuleImpl;
import jetbrains.jetpass.auth.module.openid.rest.client.api.OpenIDAuthModule;

public class OpenIdAuthModuleImpl extends ExternalAuthModuleImpl implements OpenIDAuthModule {
  /**
   * Every string field stays null until its setter runs, and the getters pass null straight
   * through.
   */
  private String emailSchema;
  private String firstNameSchema;
  private String lastNameSchema;
  private String fullNameSchema;
  private String avatarSchema;
  private String urlPattern;
  private String iconUrl;
  /**
   * Boxed so that "unset" is null rather than false; a caller that unboxes it before assignment
   * throws NullPointerException.
   */
  private Boolean emailVerified;

  @Override public String getEmailSchema() {
    return emailSchema;
  }

  public void setEmailSchema(String value) {
    this.emailSchema = value;
  }

  @Override public String getFirstNameSchema() {
    return firstNameSchema;
  }

  public void setFirstNameSchema(String value) {
    this.firstNameSchema = value;
  }

  @Override public String getLastNameSchema() {
    return lastNameSchema;
  }

  public void setLastNameSchema(String value) {
    this.lastNameSchema = value;
  }

  @Override public String getFullNameSchema() {
    return fullNameSchema;
  }

  public void setFullNameSchema(String value) {
    this.fullNameSchema = value;
  }

  @Override public String getAvatarSchema() {
    return avatarSchema;
  }

  public void setAvatarSchema(String value) {
    this.avatarSchema = value;
  }

  @Override public String getUrlPattern() {
    return urlPattern;
  }

  public void setUrlPattern(String value) {
    this.urlPattern = value;
  }

  @Override public String getIconUrl() {
    return iconUrl;
  }

  /**
   * Private, so code outside this class cannot assign the icon URL through it.
   */
  private void setIconUrl(String value) {
    this.iconUrl = value;
  }

  @Override public Boolean isEmailVerified() {
    return emailVerified;
  }

  private void setEmailVerified(Boolean value) {
    this.emailVerified = value;
  }
}

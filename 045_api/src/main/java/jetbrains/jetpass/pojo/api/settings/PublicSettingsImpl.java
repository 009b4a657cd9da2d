/*
 * Mutable holder for settings shown publicly: locale, company logo, system and login messages, a
 * motto-hidden flag, an end user agreement, an installation type and an email verification flag.
 * The one-argument constructor turns a locale string into a LocaleImpl; everything else starts
 * null and is set through setters. Flags are Boolean wrappers, so any of them can be null.
 */
package jetbrains.jetpass.pojo.api.settings;

import jetbrains.jetpass.api.settings.EndUserAgreement;
import jetbrains.jetpass.api.settings.Locale;
import jetbrains.jetpass.api.settings.PublicSettings;

import org.jetbrains.annotations.Nullable;

public class PublicSettingsImpl extends SettingsImpl implements PublicSettings {

  /**
   * Typed as the Locale interface, so either the constructor's LocaleImpl or another
   * implementation passed to setLocale can be stored.
   */
  private Locale locale;
  private String companyLogo;
  private String systemMessage;
  private Boolean hubMottoHidden;
  private String loginMessage;
  /**
   * Stored by reference, exactly as handed to setEndUserAgreement.
   */
  private EndUserAgreement endUserAgreement;
  private String installationType;
  private Boolean emailVerificationRequired;

  public PublicSettingsImpl() {
  }

  /**
   * Wraps the raw string in a LocaleImpl; all other fields remain null.
   */
  public PublicSettingsImpl(String locale) {
    this.setLocale(new LocaleImpl(locale));
  }

  @Nullable
  public Boolean isHubMottoHidden() {
    return getHubMottoHidden();
  }

  public Locale getLocale() {
    return locale;
  }

  public void setLocale(Locale value) {
    this.locale = value;
  }

  public String getCompanyLogo() {
    return companyLogo;
  }

  public void setCompanyLogo(String value) {
    this.companyLogo = value;
  }

  public String getSystemMessage() {
    return systemMessage;
  }

  public void setSystemMessage(String value) {
    this.systemMessage = value;
  }

  public Boolean getHubMottoHidden() {
    return hubMottoHidden;
  }

  public void setHubMottoHidden(Boolean value) {
    this.hubMottoHidden = value;
  }

  public String getLoginMessage() {
    return loginMessage;
  }

  public void setLoginMessage(String loginMessage) {
    this.loginMessage = loginMessage;
  }

  public EndUserAgreement getEndUserAgreement() {
    return endUserAgreement;
  }

  public void setEndUserAgreement(EndUserAgreement endUserAgreement) {
    this.endUserAgreement = endUserAgreement;
  }

  public @Nullable String getInstallationType() {
    return installationType;
  }

  public void setInstallationType(String installationType) {
    this.installationType = installationType;
  }

  /**
   * Returns the wrapper as stored, so it is null until a value is set.
   */
  public Boolean isEmailVerificationRequired() {
    return emailVerificationRequired;
  }

  public void setEmailVerificationRequired(Boolean value) {
    this.emailVerificationRequired = value;
  }
}

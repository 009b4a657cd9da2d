/*
 * Holds settings for the core auth module on top of what BaseAuthModuleImpl carries: three Boolean
 * switches and an Integer password-strength policy. Each field has a plain getter and setter, and
 * the is-prefixed methods delegate to the matching get-prefixed ones, so both naming styles return
 * the same value. Every field may be null, and no accessor substitutes a default.
 */
package jetbrains.jetpass.auth.module.core.api;

import jetbrains.jetpass.auth.module.core.rest.client.api.CoreAuthModule;
import jetbrains.jetpass.pojo.api.authority.BaseAuthModuleImpl;
import org.jetbrains.annotations.Nullable;

public class CoreAuthModuleImpl extends BaseAuthModuleImpl implements CoreAuthModule {

  @Nullable
  private Boolean myRegistrationEnabled;

  @Nullable
  private Boolean myPasswordRestoreEnabled;

  @Nullable
  private Boolean myCaptchaEnabled;

  /**
   * Stored as given, with no range or meaning check on the number.
   */
  @Nullable
  private Integer myPasswordStrengthPolicy;

  /**
   * Returns the boxed value, so it may be null; unboxing it straight into a boolean would throw
   * NullPointerException.
   */
  public Boolean isRegistrationEnabled() {
    return getRegistrationEnabled();
  }

  public Boolean isPasswordRestoreEnabled() {
    return getPasswordRestoreEnabled();
  }

  public Boolean isCaptchaEnabled() {
    return getCaptchaEnabled();
  }

  @Nullable
  public Boolean getRegistrationEnabled() {
    return myRegistrationEnabled;
  }

  public void setRegistrationEnabled(@Nullable final Boolean value) {
    myRegistrationEnabled = value;
  }

  @Nullable
  public Boolean getPasswordRestoreEnabled() {
    return myPasswordRestoreEnabled;
  }

  public void setPasswordRestoreEnabled(@Nullable final Boolean value) {
    myPasswordRestoreEnabled = value;
  }

  @Nullable
  public Boolean getCaptchaEnabled() {
    return myCaptchaEnabled;
  }

  public void setCaptchaEnabled(@Nullable final Boolean value) {
    myCaptchaEnabled = value;
  }

  @Nullable
  public Integer getPasswordStrengthPolicy() {
    return myPasswordStrengthPolicy;
  }

  public void setPasswordStrengthPolicy(@Nullable final Integer value) {
    myPasswordStrengthPolicy = value;
  }
}

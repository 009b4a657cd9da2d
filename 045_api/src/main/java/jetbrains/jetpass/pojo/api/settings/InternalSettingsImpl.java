/*
 * Mutable holder for internal settings: session and remember-me intervals, a hash anonymization
 * flag, a captcha key pair and a list of debug category names. Every field starts null and is
 * stored and returned exactly as given, with no conversion or range check. Wrapper types let each
 * value stay unset, which is distinct from zero or false.
 */
package jetbrains.jetpass.pojo.api.settings;

import java.util.List;

import jetbrains.jetpass.api.settings.InternalSettings;

public class InternalSettingsImpl extends SettingsImpl implements InternalSettings {

  /**
   * Integer wrappers: null means unset, and no check rejects zero or negative values.
   */
  private Integer sessionInterval;
  private Integer rememberMeInterval;
  /**
   * isHashAnonymization returns this wrapper directly, so it may be null.
   */
  private Boolean hashAnonymization;

  private String captchaPublicKey;
  /**
   * Held as a plain String and returned unchanged by its getter, like the public key above it.
   */
  private String captchaPrivateKey;

  /**
   * Stored by reference; a change to the caller's list shows up through getDebugCategories.
   */
  private List<String> debugCategories;

  public Integer getSessionInterval() {
    return sessionInterval;
  }

  public void setSessionInterval(Integer value) {
    this.sessionInterval = value;
  }

  public Integer getRememberMeInterval() {
    return rememberMeInterval;
  }

  public void setRememberMeInterval(Integer value) {
    this.rememberMeInterval = value;
  }

  public Boolean isHashAnonymization() {
    return hashAnonymization;
  }

  public void setHashAnonymization(Boolean hashAnonymization) {
    this.hashAnonymization = hashAnonymization;
  }


  public String getCaptchaPublicKey() {
    return captchaPublicKey;
  }

  public void setCaptchaPublicKey(String value) {
    this.captchaPublicKey = value;
  }


  public String getCaptchaPrivateKey() {
    return captchaPrivateKey;
  }

  public void setCaptchaPrivateKey(String value) {
    this.captchaPrivateKey = value;
  }

  @Override
  public List<String> getDebugCategories() {
    return debugCategories;
  }

  public void setDebugCategories(List<String> debugCategories) {
    this.debugCategories = debugCategories;
  }

}

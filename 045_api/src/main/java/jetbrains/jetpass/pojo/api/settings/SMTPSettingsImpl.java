/*
 * Plain bean for the mail server settings, shaped like the Jabber holder but with a protocol and a
 * sender address instead of a service name and SASL flag; every accessor reads or writes its field
 * directly, with no defaults or checks.
 */
package jetbrains.jetpass.pojo.api.settings;

import jetbrains.jetpass.api.settings.SMTPSettings;

/**
 * Mutable holder of the mail server settings. All fields are null until set.
 */
public class SMTPSettingsImpl extends SettingsImpl implements SMTPSettings {
  private Boolean myEnabled;
  private String myHost;
  /**
   * Boxed: null means unset, and no range is checked.
   */
  private Integer myPort;
  private String myProtocol;
  private String myLogin;
  private String myPassword;
  /**
   * Stored as given, not matched against any address pattern.
   */
  private String myFrom;

  public Boolean isEnabled() {
    return myEnabled;
  }

  public void setEnabled(Boolean value) {
    myEnabled = value;
  }

  public String getHost() {
    return myHost;
  }

  public void setHost(String value) {
    myHost = value;
  }

  public Integer getPort() {
    return myPort;
  }

  public void setPort(Integer value) {
    myPort = value;
  }

  public String getProtocol() {
    return myProtocol;
  }

  public void setProtocol(String value) {
    myProtocol = value;
  }

  public String getLogin() {
    return myLogin;
  }

  public void setLogin(String value) {
    myLogin = value;
  }

  public String getPassword() {
    return myPassword;
  }

  public void setPassword(String value) {
    myPassword = value;
  }

  public String getFrom() {
    return myFrom;
  }

  public void setFrom(String value) {
    myFrom = value;
  }
}

/*
 * Plain bean for the Jabber settings: each getter and setter reads or writes its field directly,
 * with no defaults and no checks within or between fields, so a holder may be only partly filled.
 */
package jetbrains.jetpass.pojo.api.settings;

import jetbrains.jetpass.api.settings.JabberSettings;

/**
 * Mutable holder of the Jabber (XMPP) server settings. All fields are null until set.
 */
public class JabberSettingsImpl extends SettingsImpl implements JabberSettings {
  private Boolean myEnabled;
  private String myHost;
  /**
   * Boxed, so null means the port was never set; no range is checked.
   */
  private Integer myPort;
  private String myServiceName;
  private String myLogin;
  /**
   * Kept exactly as passed to the setter.
   */
  private String myPassword;
  /**
   * Read through isSASLEnabled, which returns the boxed value and so may give null.
   */
  private Boolean mySASLEnabled;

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

  public String getServiceName() {
    return myServiceName;
  }

  public void setServiceName(String value) {
    myServiceName = value;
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

  public Boolean isSASLEnabled() {
    return mySASLEnabled;
  }

  public void setSASLEnabled(Boolean value) {
    mySASLEnabled = value;
  }
}

/*
 * Mutable holder for license settings: license name and key, the service it applies to, licensed
 * users, groups to auto-join and a count of available licenses. The two-argument constructor fills
 * only name and key. The license info accessor has no backing field and returns null.
 */
package jetbrains.jetpass.pojo.api.settings;

import java.util.List;

import jetbrains.jetpass.api.Service;
import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.api.authority.UserGroup;
import jetbrains.jetpass.api.settings.LicenseSettings;

import org.jetbrains.annotations.Nullable;

public class LicenseSettingsImpl extends SettingsImpl implements LicenseSettings {
  private String myLicenseName;
  private String myLicenseKey;
  private Service myService;
  private List<User> myUsers;
  private List<UserGroup> myAutoJoinGroups;
  /**
   * Stored separately from myUsers; nothing here derives it from the list size, so the two may
   * disagree.
   */
  private Integer myAvailableLicenses;

  public LicenseSettingsImpl() {}

  /**
   * Sets name and key through their setters; service, users, groups and available licenses stay
   * null.
   */
  public LicenseSettingsImpl(final String licenseName, final String licenseKey) {
    this.setLicenseName(licenseName);
    this.setLicenseKey(licenseKey);
  }

  @Nullable
  public LicenseInfo getLicenseInfo() {
    return null;
  }

  public String getLicenseName() {
    return myLicenseName;
  }

  public void setLicenseName(final String value) {
    myLicenseName = value;
  }

  public String getLicenseKey() {
    return myLicenseKey;
  }

  public void setLicenseKey(final String value) {
    myLicenseKey = value;
  }

  public Service getService() {
    return myService;
  }

  public void setService(final Service value) {
    myService = value;
  }

  /**
   * Returns the stored list itself, not a copy, so caller changes reach this object.
   */
  @Override
  public List<User> getUsers() {
    return myUsers;
  }

  public void setUsers(final List<User> value) {
    myUsers = value;
  }

  @Override
  public List<UserGroup> getAutoJoinGroups() {
    return myAutoJoinGroups;
  }

  public void setAutoJoinGroups(final List<UserGroup> value) {
    myAutoJoinGroups = value;
  }

  public Integer getAvailableLicenses() {
    return myAvailableLicenses;
  }

  public void setAvailableLicenses(final Integer value) {
    myAvailableLicenses = value;
  }
}

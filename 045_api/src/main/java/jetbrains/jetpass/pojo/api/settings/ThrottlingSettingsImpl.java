/*
 * Mutable holder for throttling settings: an enabled flag, a whitelist, limits on tracked keys and
 * failures per key, cooldown values and the current blocked keys. Every field starts null and is
 * stored unchanged by its setter, with no range check or unit conversion. The blocked keys are
 * written by setBlockedAddresses and read by getBlockedKeys.
 */
package jetbrains.jetpass.pojo.api.settings;

import jetbrains.jetpass.api.settings.BlockedKeys;
import jetbrains.jetpass.api.settings.ThrottlingSettings;

public class ThrottlingSettingsImpl extends SettingsImpl implements ThrottlingSettings {

  private Boolean myEnabled;
  /**
   * Held as an Iterable by reference; callers can only iterate it, and nothing here copies or
   * deduplicates it.
   */
  private Iterable<String> myWhiteList;
  /**
   * Integer wrappers with no bounds check: zero, negative numbers and null are all stored as
   * given.
   */
  private Integer myMaxTrackingKeys;
  private Integer myMaxFailuresPerKey;
  private Integer myCooldownValue;
  /**
   * Holds whatever number the setter receives; no conversion is applied to it.
   */
  private Long myCooldownPeriodSec;
  private BlockedKeys myBlockedKeys;

  /**
   * Returns the wrapper, so null means unset rather than disabled.
   */
  public Boolean isEnabled() {
    return myEnabled;
  }

  public void setEnabled(Boolean myEnabled) {
    this.myEnabled = myEnabled;
  }

  public Iterable<String> getWhiteList() {
    return myWhiteList;
  }

  public void setWhiteList(Iterable<String> myWhiteList) {
    this.myWhiteList = myWhiteList;
  }

  public Integer getMaxTrackingKeys() {
    return myMaxTrackingKeys;
  }

  public void setMaxTrackingKeys(Integer maxTrackingKeys) {
    myMaxTrackingKeys = maxTrackingKeys;
  }

  public Integer getMaxFailuresPerKey() {
    return myMaxFailuresPerKey;
  }

  public void setMaxFailuresPerKey(Integer maxFailuresPerKey) {
    myMaxFailuresPerKey = maxFailuresPerKey;
  }

  public Integer getCooldownValue() {
    return myCooldownValue;
  }

  public void setCooldownValue(Integer cooldownValue) {
    myCooldownValue = cooldownValue;
  }

  public Long getCooldownPeriodSec() {
    return myCooldownPeriodSec;
  }

  public void setCooldownPeriodSec(Long cooldownPeriod) {
    myCooldownPeriodSec = cooldownPeriod;
  }

  public BlockedKeys getBlockedKeys() {
    return myBlockedKeys;
  }

  /**
   * Writes the same field that getBlockedKeys returns.
   */
  public void setBlockedAddresses(BlockedKeys blockedKeys) {
    myBlockedKeys = blockedKeys;
  }
}

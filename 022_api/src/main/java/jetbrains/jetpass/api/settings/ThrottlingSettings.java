/*
 * Login throttling settings. They hold an on switch and a white list, limits on tracked keys and
 * on failures per key, a cooldown value and period, and the current BlockedKeys.
 */
package jetbrains.jetpass.api.settings;

public interface ThrottlingSettings extends Settings {

    Boolean isEnabled();

    Iterable<String> getWhiteList();

    Integer getMaxTrackingKeys();

    Integer getMaxFailuresPerKey();

    Integer getCooldownValue();

    Long getCooldownPeriodSec();

    BlockedKeys getBlockedKeys();
}

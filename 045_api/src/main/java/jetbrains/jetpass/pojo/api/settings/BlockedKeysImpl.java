/*
 * Mutable holder for a collection of blocked keys together with a time value until the next
 * cooldown; both fields start null and are stored by reference.
 */
package jetbrains.jetpass.pojo.api.settings;

import jetbrains.jetpass.api.settings.BlockedKey;
import jetbrains.jetpass.api.settings.BlockedKeys;

public class BlockedKeysImpl implements BlockedKeys {
  /**
   * Typed as Iterable rather than List, so callers may only rely on iteration, and an iterable
   * given here might support only a single pass.
   */
  private Iterable<BlockedKey> items;
  /**
   * Stored as given, with no unit conversion or range check.
   */
  private Long timeUntilNextCooldown;

  public BlockedKeysImpl() {
  }

  public Iterable<BlockedKey> getItems() {
    return items;
  }

  public void setItems(Iterable<BlockedKey> items) {
    this.items = items;
  }

  public Long getTimeUntilNextCooldown() {
    return timeUntilNextCooldown;
  }

  public void setTimeUntilNextCooldown(Long timeUntilNextCooldown) {
    this.timeUntilNextCooldown = timeUntilNextCooldown;
  }
}

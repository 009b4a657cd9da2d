// Stand-in for the licence library (jetbrains.ring.license), which no reachable registry serves.
// Written from its callers only. It holds no signature key and accepts no licence key: every key is refused.
package jetbrains.ring.license;

/**
 * The restrictions a licence may carry; a flag that is set forbids what it names.
 */
public enum LicenseFlag {
  /**
   * The guest account may not be banned.
   */
  BAN_GUEST_FORBIDDEN,
  /**
   * The logo of the application may not be changed.
   */
  CHANGE_LOGO_FORBIDDEN
}

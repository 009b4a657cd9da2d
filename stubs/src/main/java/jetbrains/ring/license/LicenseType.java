// Stand-in for the licence library (jetbrains.ring.license), which no reachable registry serves.
// Written from its callers only. It holds no signature key and accepts no licence key: every key is refused.
package jetbrains.ring.license;

/**
 * Kinds of licence, identified by their numeric type.
 */
public enum LicenseType {
  COMMERCIAL(0),
  EVALUATION(1),
  FREE(2),
  OPEN_SOURCE(3),
  CLASSROOM(4),
  PERSONAL(5);

  private final int type;

  LicenseType(int type) {
    this.type = type;
  }

  public int getType() {
    return type;
  }

  /**
   * @throws IllegalArgumentException for an unknown type
   */
  public static LicenseType valueOf(int type) {
    for (LicenseType licenseType : values()) {
      if (licenseType.type == type) {
        return licenseType;
      }
    }
    throw new IllegalArgumentException("Unknown license type: " + type);
  }
}

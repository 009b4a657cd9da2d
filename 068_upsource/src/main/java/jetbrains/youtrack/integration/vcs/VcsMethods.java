package jetbrains.youtrack.integration.vcs;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;

/**
 * The user profile settings of the version control integrations.
 */
public class VcsMethods {
  private VcsMethods() {
  }

  /**
   * Whether the user is told when a command in one of the user's changes fails (on by default).
   */
  public static boolean isCCCNotificationsEnabled(Entity profile) {
    Boolean value = (Boolean) PrimitiveAssociationSemantics.get(profile, "cccNotificationsEnabled", Boolean.class, null);
    return value == null || value;
  }

  public static void setCCCNotificationsEnabled(Entity profile, boolean enabled) {
    PrimitiveAssociationSemantics.set(profile, "cccNotificationsEnabled", enabled, Boolean.class);
  }
}

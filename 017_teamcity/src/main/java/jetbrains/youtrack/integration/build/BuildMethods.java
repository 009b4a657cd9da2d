package jetbrains.youtrack.integration.build;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;

/**
 * The user profile settings of the build server integrations.
 */
public class BuildMethods {
  private BuildMethods() {
  }

  /**
   * Whether the user is told when a build server records that an issue of the user is fixed in a
   * build (on by default).
   */
  public static boolean isFixInBuildNotificationsEnabled(Entity profile) {
    Boolean value = (Boolean) PrimitiveAssociationSemantics.get(profile, "fixInBuildNotificationsEnabled", Boolean.class, null);
    return value == null || value;
  }

  public static void setFixInBuildNotificationsEnabled(Entity profile, boolean enabled) {
    PrimitiveAssociationSemantics.set(profile, "fixInBuildNotificationsEnabled", enabled, Boolean.class);
  }
}

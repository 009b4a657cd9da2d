/*
 * Snapshot of a flag state: whether it is on and which user groups it covers.
 */
package jetbrains.youtrack.api.features;

import jetbrains.exodus.entitystore.Entity;

public interface FeatureFlagValue {
  boolean isEnabled();
  Iterable<Entity> getUserGroups();
}

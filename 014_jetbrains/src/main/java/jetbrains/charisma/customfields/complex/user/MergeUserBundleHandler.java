/*
 * Declares one callback that receives a source and a target entity when bundles are merged.
 */
package jetbrains.charisma.customfields.complex.user;

import jetbrains.exodus.entitystore.Entity;

public interface MergeUserBundleHandler {
  void handleBundleMerge(Entity source, Entity target);
}

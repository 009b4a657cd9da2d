/*
 * Reacts to the removal of a project custom field entity by finding the bundle that field was
 * previously attached to and asking that bundle to delete itself if nothing uses it any more. The
 * work runs in removedSync.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ProjectFieldsListener extends EntityAdapter<Entity> {
  public void removedSync(Entity removed) {
    processOldBundle(removed);
  }

  private void processOldBundle(final Entity removed) {
    final Entity bundle = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(removed, "ProjectCustomField")).getOldBundle(removed);
    // Returns early when there is no previous bundle or it is already removed, so removeIfUnused
    // is only called on a live bundle.
    if (EntityOperations.equals(bundle, null) || EntityOperations.isRemoved(bundle)) {
      return;
    }
    ((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).removeIfUnused(bundle);
  }
}

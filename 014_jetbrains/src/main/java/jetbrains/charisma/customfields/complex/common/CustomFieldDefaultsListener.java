/*
 * Cleans up a bundle that a custom field defaults entity stops pointing to. On removal or update,
 * processOldBundle asks the CustomFieldDefaults persistent class for the previously linked bundle.
 * If that bundle exists and has not already been removed, it hands the bundle to
 * BundleImpl.removeIfUnused, which decides whether it is deleted.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldDefaultsImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CustomFieldDefaultsListener extends EntityAdapter<Entity> {

    public void removedSync(Entity removed) {
        processOldBundle(removed);
    }

    @Override
    public void updatedSync(Entity old, Entity current) {
        // The old snapshot is passed so that getOldBundle can see the bundle linked before the
        // update.
        processOldBundle(old);
    }

    private void processOldBundle(Entity removed) {
        final Entity bundle = ((CustomFieldDefaultsImpl) DnqUtils.getPersistentClassInstance(removed, "CustomFieldDefaults")).getOldBundle(removed);
        if (!EntityOperations.equals(bundle, null) && !EntityOperations.isRemoved(bundle)) {
            ((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).removeIfUnused(bundle);
        }
    }
}

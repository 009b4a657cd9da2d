/*
 * Audits the creation, renaming, visibility changes and removal of custom field prototypes to the
 * "security" log, reacting to synchronous entity-store events. On creation it registers the
 * prototype with the "cfRegistrator" bean before logging. On removal it logs first and unregisters
 * last. Each message resolves the entity's "CustomFieldPrototype" persistent class instance to
 * read its name with id and its private flag.
 */
package jetbrains.charisma.customfields.audit;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CustomFieldPrototypeListener extends EntityAdapter<Entity> {
    private static final Log securityLog = LogFactory.getLog("security");

    @Override
    public void addedSync(Entity added) {
        ((CustomFieldsRegistrator) ServiceLocator.getBean("cfRegistrator")).registerPrototype(added);
        // The prefix depends on isPrivate, so a private prototype yields "private field <name with
        // id> created" and any other yields "field <name with id> created".
        securityLog.info((!((CustomFieldPrototypeImpl) (Object) DnqUtils.getPersistentClassInstance(added, "CustomFieldPrototype")).isPrivate(added) ? "field " : "private field ") + ((CustomFieldPrototypeImpl) (Object) DnqUtils.getPersistentClassInstance(added, "CustomFieldPrototype")).getNameWithId(added) + " created");
        super.addedSync(added);
    }

    @Override
    public void updatedSync(Entity old, Entity current) {
        // A rename is logged only when "name" changed on this entity. The old entity supplies the
        // previous name and the current entity supplies the new one.
        if (EntityOperations.hasChanges((TransientEntity) old, "name")) {
            securityLog.info("field " + ((CustomFieldPrototypeImpl) (Object) DnqUtils.getPersistentClassInstance(old, "CustomFieldPrototype")).getNameWithId(old) + " renamed to " + ((CustomFieldPrototypeImpl) (Object) DnqUtils.getPersistentClassInstance(current, "CustomFieldPrototype")).getNameWithId(current));
        }

        // The permission name itself is never logged. Only the resulting visibility is logged,
        // computed by isPrivate on the current entity, so a change that leaves visibility the same
        // still logs the same word.
        if (EntityOperations.hasChanges((TransientEntity) old, "readPermissionName")) {
            securityLog.info("field " + ((CustomFieldPrototypeImpl) (Object) DnqUtils.getPersistentClassInstance(old, "CustomFieldPrototype")).getNameWithId(old) + " set to be " + (((CustomFieldPrototypeImpl) (Object) DnqUtils.getPersistentClassInstance(current, "CustomFieldPrototype")).isPrivate(current) ? "private" : "public"));
        }

        super.updatedAsync(old, current);
    }

    @Override
    public void removedSyncAfterConstraints(Entity removed) {
        // The removal is logged before the superclass handler runs and before the prototype is
        // unregistered, so the name is read while the registration still exists.
        securityLog.info("field " + ((CustomFieldPrototypeImpl) (Object) DnqUtils.getPersistentClassInstance(removed, "CustomFieldPrototype")).getNameWithId(removed) + " removed");
        super.removedSyncAfterConstraints(removed);
        ((CustomFieldsRegistrator) ServiceLocator.getBean("cfRegistrator")).unRegisterPrototype(removed);
    }
}

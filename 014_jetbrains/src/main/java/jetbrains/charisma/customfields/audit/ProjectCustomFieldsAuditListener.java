/*
 * Audits per-project custom field entities, which link a prototype to a project, to the "security"
 * log. Creation logs the prototype, the project name and the null value text. A missing project
 * name falls back to IssueFolderImpl.getNullName(). Updates log the old and new null value text
 * when it changes. Removal logs differently depending on whether the prototype itself is going
 * away. When both the project and the prototype survive, it reloads both into the thread session
 * and queues a ClearDetachFieldValueConsistencyJob through the "userActionJobContainer" bean, on
 * behalf of the current user.
 */
package jetbrains.charisma.customfields.audit;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProjectCustomFieldsAuditListener extends EntityAdapter<Entity> {
    private static final Log securityLog = LogFactory.getLog("security");

    @Override
    public void addedSync(Entity added) {
        // nullValueText defaults to null, so an unset value prints as "with null value text:
        // null".
        securityLog.info("field " + ((CustomFieldPrototypeImpl) (Object) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(added, "prototype"), "CustomFieldPrototype")).getNameWithId(AssociationSemantics.getToOne(added, "prototype")) + " added to project " + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(added, "project"), "name", String.class, IssueFolderImpl.getNullName()) + " with null value text: " + (String) PrimitiveAssociationSemantics.get(added, "nullValueText", String.class, null));
        super.addedSync(added);
    }

    @Override
    public void updatedSync(Entity old, Entity current) {
        if (EntityOperations.hasChanges((TransientEntity) old, "nullValueText")) {
            // Both values come from the same property: the old entity gives the previous text and
            // the current entity gives the new text.
            securityLog.info("changed null value text for field " + ((CustomFieldPrototypeImpl) (Object) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(old, "prototype"), "CustomFieldPrototype")).getNameWithId(AssociationSemantics.getToOne(old, "prototype")) + " in project " + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(old, "project"), "name", String.class, IssueFolderImpl.getNullName()) + ". From: " + (String) PrimitiveAssociationSemantics.get(old, "nullValueText", String.class, null) + " to: " + (String) PrimitiveAssociationSemantics.get(current, "nullValueText", String.class, null));
        }
        super.updatedSync(old, current);
    }

    @Override
    public void removedSyncAfterConstraints(Entity removed) {
        // The prototype counts as removed when the link is null or the linked prototype is itself
        // removed. In that case only a generic cleanup line is logged instead of the field and
        // project names.
        boolean isPrototypeRemoved = EntityOperations.equals(AssociationSemantics.getToOne(removed, "prototype"), null) || EntityOperations.isRemoved(AssociationSemantics.getToOne(removed, "prototype"));

        if (isPrototypeRemoved) {
            securityLog.info("prototype is deleting... Cleaning all project instances...");
        } else {
            // The project name is read with getOldValue, so the log shows the name as it was
            // before changes in this transaction.
            securityLog.info("field " + ((CustomFieldPrototypeImpl) (Object) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(removed, "prototype"), "CustomFieldPrototype")).getNameWithId(AssociationSemantics.getToOne(removed, "prototype")) + " removed from project " + (String) PrimitiveAssociationSemantics.getOldValue((TransientEntity) AssociationSemantics.getToOne(removed, "project"), "name", String.class, IssueFolderImpl.getNullName()));
        }

        boolean isProjectRemoved = EntityOperations.equals(AssociationSemantics.getToOne(removed, "project"), null) || EntityOperations.isRemoved(AssociationSemantics.getToOne(removed, "project"));
        // A cleanup job is queued only when neither end is null or removed. If the project or the
        // prototype is gone, no job is scheduled.
        if (!isProjectRemoved && !isPrototypeRemoved) {
            // Each end is reloaded by id and then cast to its expected type, "Project" or
            // "CustomFieldPrototype", before being handed to the job.
            Entity readOnlyProject = DnqUtils.cast(reattachReadonlyEntity(AssociationSemantics.getToOne(removed, "project")), "Project");
            Entity readOnlyPrototype = DnqUtils.cast(reattachReadonlyEntity(AssociationSemantics.getToOne(removed, "prototype")), "CustomFieldPrototype");

            ProjectCustomFieldConsistencyJob job = new ClearDetachFieldValueConsistencyJob(readOnlyProject, readOnlyPrototype);

            ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).addOrReplaceTransactionSafeSilentTransactionalJobOnBehalfOf(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), job, job.getName(), new Entity[]{readOnlyProject, readOnlyPrototype});
        }
        super.removedSyncAfterConstraints(removed);
    }

    /**
     * Looks up the entity by id in the persistent store and wraps the result with newEntity in the
     * current thread's transient session.
     */
    private TransientEntity reattachReadonlyEntity(Entity entity) {
        return ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).getThreadSession().newEntity(((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getEntity(entity.getId()));
    }
}

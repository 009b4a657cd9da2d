/*
 * Rejects changes to certain configuration entities while an import script is running, unless the
 * change comes from the import user. Each of the three sync-before-constraints callbacks passes
 * its entity to one shared check. On an update, both the old and the current entity are checked.
 * The check throws IllegalStateException with a localized message only when all three hold: an
 * import is in progress, the current user differs from the importUser bean, and the entity is one
 * of five listed types.
 */
package jetbrains.youtrack.jira.oldImport;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.imports.log.ImportScriptEvaluationMonitor;

public class ImportConcurrentChangesProhibiter extends EntityAdapter<Entity> {
  @Override
  public void addedSyncBeforeConstraints(Entity added) {
    doCheck(added);
  }

  @Override
  public void removedSyncBeforeConstraints(Entity removed) {
    doCheck(removed);
  }

  @Override
  public void updatedSyncBeforeConstraints(Entity old, Entity current) {
    // Both versions are checked, so an update is rejected if either the old or the new state is of
    // a guarded type.
    doCheck(old);
    doCheck(current);
  }

  private void doCheck(Entity entity) {
    // The order of the conditions keeps the type tests last: they only run while an import is
    // active and another user is acting.
    if (((ImportScriptEvaluationMonitor) ServiceLocator.getBean("importScriptMonitor")).isInProgress()
        && !EntityOperations.equals(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), (Entity) ServiceLocator.getBean("importUser"))
        && (DnqUtils._instanceOf(entity, "Bundle") || DnqUtils._instanceOf(entity, "AbstractCustomFieldPrototype") || DnqUtils._instanceOf(entity, "IssueLinkPrototype")
          || DnqUtils._instanceOf(entity, "ProjectCustomField") || DnqUtils._instanceOf(entity, "CustomFieldDefaults"))) {
      throw new IllegalStateException(((Localizer) ServiceLocator.getBean("localizer"))
          .localizedMsg("ImportConcurrentChangesProhibiter.Cannot_modify_this_entity_during_the_import_process", new Object[0]));
    }
  }

}

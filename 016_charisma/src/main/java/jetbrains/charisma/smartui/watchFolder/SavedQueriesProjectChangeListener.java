/*
 * Keeps the project lead's saved query for unassigned issues of a project in step with that
 * project. When a project's short name or name changes, the query is looked up by the old short
 * name, and its name and query text are rebuilt from the new short name. When a project is
 * removed, the matching query is deleted. Both lookups need the assignee field's text for an empty
 * value, which the query is built from.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.plugins.SuppliedField;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class SavedQueriesProjectChangeListener extends EntityAdapter<Entity> {
  @Override
  public void updatedSyncBeforeConstraints(Entity projectBeforeUpdate, Entity projectAfterUpdate) {
    if (EntityOperations.hasChanges(((TransientEntity) projectBeforeUpdate), "shortName") || EntityOperations.hasChanges(((TransientEntity) projectBeforeUpdate), "name")) {
      // Text shown for an empty assignee in this project, used both to find the existing query and
      // to rebuild it.
      String undefinedAssignee = ((String) PrimitiveAssociationSemantics.get(((SuppliedField) ServiceLocator.getBean("issueAssignee")).getProjectField(projectAfterUpdate), "nullValueText", String.class, null));
      // The lookup uses the short name from projectBeforeUpdate, while the new name and query text
      // below use projectAfterUpdate.
      Entity savedQuery = DefaultSavedQueriesContainer.findProjectLeadExplicitQuery(((UserProfileService) ServiceLocator.getBean("userProfileService")).getSearchRequest(AssociationSemantics.getToOne(projectBeforeUpdate, "leader")), ((String) PrimitiveAssociationSemantics.get(projectBeforeUpdate, "shortName", String.class, null)), undefinedAssignee, false);
      // If no matching query exists, nothing is changed.
      if (!EntityOperations.equals(savedQuery, null)) {
        PrimitiveAssociationSemantics.set(savedQuery, "name", ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("youtrack.savedsearch.unassigned_in_project_name", ApplicationMetaDataImpl.getLocale(), new Object[]{PrimitiveAssociationSemantics.get(projectAfterUpdate, "shortName", String.class, null)}), String.class);
        PrimitiveAssociationSemantics.set(savedQuery, "query", DefaultSavedQueriesContainer.getUnassignedInProjectQuery(((String) PrimitiveAssociationSemantics.get(projectAfterUpdate, "shortName", String.class, null)), undefinedAssignee), String.class);
      }
    }
  }

  @Override
  public void removedSyncBeforeConstraints(Entity removedProject) {
    Entity assigneePrototype = ((SuppliedField) ServiceLocator.getBean("issueAssignee")).getPrototype();
    String undefinedAssignee = null;
    // Finds the project's assignee field by comparing prototypes; if none matches,
    // undefinedAssignee stays null and is passed on as is.
    for (Entity field : Sequence.fromIterable(AssociationSemantics.getToMany(removedProject, "fields"))) {
      if (eq_x5zr4v_a0a0d0b(AssociationSemantics.getToOne(field, "prototype"), assigneePrototype)) {
        undefinedAssignee = ((String) PrimitiveAssociationSemantics.get(field, "nullValueText", String.class, null));
      }
    }
    Entity query = DefaultSavedQueriesContainer.findProjectLeadExplicitQuery(((UserProfileService) ServiceLocator.getBean("userProfileService")).getSearchRequest(AssociationSemantics.getToOne(removedProject, "leader")), ((String) PrimitiveAssociationSemantics.get(removedProject, "shortName", String.class, null)), undefinedAssignee, false);
    if (!EntityOperations.equals(query, null)) {
      EntityOperations.remove(query);
    }
  }

  /**
   * Equality that tolerates a null first argument; two nulls compare equal.
   */
  private static boolean eq_x5zr4v_a0a0d0b(Object a, Object b) {
    return (a != null ?
      a.equals(b) :
      a == b
    );
  }
}

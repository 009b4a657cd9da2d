/*
 * Finds the project custom field that holds assignees, and its bundle. It first asks the
 * issueAssignee supplied field for the project's field and accepts it only if that field's
 * prototype has a UserFieldType. Otherwise it scans the project's fields and takes the first one
 * whose prototype has a UserFieldType. getAssigneeFieldBundle builds on this lookup.
 */
package jetbrains.youtrack.customfields.ring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.complex.user.UserFieldType;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.SuppliedField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AssigneeFieldLocator {
  public AssigneeFieldLocator() {
  }

  public Entity getAssigneeFieldForProject(final Entity project) {
    Entity projectField = ((SuppliedField) ServiceLocator.getBean("issueAssignee")).getProjectField(project);
    // The supplied field wins only when it exists and its prototype's type is a UserFieldType; in
    // every other case the scan below decides.
    if (!(EntityOperations.equals(projectField, null)) && (((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(projectField, "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.getToOne(projectField, "prototype")) instanceof UserFieldType)) {
      return DnqUtils.<Entity>cast(projectField, "UserProjectCustomField");
    }
    // Fields are checked in the order of the project's fields association, and the first
    // user-typed one is chosen.
    projectField = QueryOperations.getFirst(Sequence.fromIterable(AssociationSemantics.<Entity>getToMany(project, "fields")).<Entity>where(new IWhereFilter<Entity>() {
      @Override
      public boolean accept(Entity it) {
        return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.getToOne(it, "prototype")) instanceof UserFieldType;
      }
    }));
    return DnqUtils.<Entity>cast(projectField, "UserProjectCustomField");
  }

  public Entity getAssigneeFieldBundle(Entity project) {
    Entity field = getAssigneeFieldForProject(project);
    // Returns null when no assignee field was found, instead of following the bundle link from
    // null.
    return (EntityOperations.equals(field, null) ? null : AssociationSemantics.<Entity>getToOne(field, "bundle"));
  }
}

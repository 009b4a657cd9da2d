/*
 * Renders user-group custom field values by their name, substituting the localized all-users group
 * name when no name is present. Eager sorting wraps each group together with that same display
 * text, while sort orders the groups by their stored name.
 */
package jetbrains.charisma.customfields.complex.group;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.List;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.plugins.NamedEntity;
import jetbrains.charisma.plugins.SortableValueRenderer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.api.customfields.DetalizationLevel;

public class GroupFieldValueRenderer extends SortableValueRenderer<Entity> {

  public GroupFieldValueRenderer(String nullValueText) {
    super(nullValueText);
  }

  @Override
  public String renderValue(final Entity value, DetalizationLevel detalizationLevel) {
    // The last argument is the fallback used in place of a missing name.
    return (String) PrimitiveAssociationSemantics.get(value, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
  }

  protected boolean isEagerSortSupported(DetalizationLevel detalizationLevel) {
    // Eager sorting is enabled at every detalization level.
    return true;
  }

  protected List<NamedEntity<Entity>> wrapValuesForEagerSort(Iterable<Entity> values) {
    return Sequence.fromIterable(values).select(new ISelector<Entity, NamedEntity<Entity>>() {

      public NamedEntity<Entity> select(Entity entity) {
        // Uses the same name fallback as renderValue, so the eager-sort key matches the text that
        // is shown.
        return new NamedEntity<Entity>(entity, (String) PrimitiveAssociationSemantics.get(entity, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()));
      }
    }).toListSequence();
  }

  protected Iterable<Entity> sort(Iterable<Entity> groups) {
    // Sorts ascending by the "name" property inside the query rather than in memory.
    return QueryOperations.query(groups, "UserGroup", new SortByProperty(null, "name", true));
  }
}

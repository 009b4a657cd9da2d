package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import java.util.ArrayList;
import java.util.List;
import jetbrains.charisma.persistence.customfields.CustomFieldConditionImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent-class behaviour for "FieldBasedCondition": the project field holding the condition is
 * shown in an issue when another bundle field of the project ("field") has one of the listed
 * values ("values") in that issue, or has no value at all and showForNullValue is set.
 */
public class FieldBasedConditionImpl extends CustomFieldConditionImpl {
  private static String __ENTITY_TYPE__ = "FieldBasedCondition";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public boolean isVisibleInIssue(final Entity issue, final Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    return isVisibleFor(getCurrentValues(issue, entity), entity);
  }

  /**
   * Whether the issue, with the values the field had before the current changes, showed the
   * conditional field. A new issue had no values.
   */
  public boolean wasVisibleInIssue(final Entity issue, final Entity entity) {
    return isVisibleFor(getOldValues(issue, entity), entity);
  }

  private boolean isVisibleFor(List<Entity> fieldValues, Entity entity) {
    if (fieldValues.isEmpty()) {
      return Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(entity, "showForNullValue", Boolean.class, null));
    }
    for (Entity value : AssociationSemantics.getToMany(entity, "values")) {
      if (fieldValues.contains(value)) {
        return true;
      }
    }
    return false;
  }

  private List<Entity> getCurrentValues(Entity issue, Entity entity) {
    List<Entity> result = new ArrayList<Entity>();
    String linkName = getValuesLinkName(entity);
    if (linkName != null) {
      for (Entity value : issue.getLinks(linkName)) {
        result.add(value);
      }
    }
    return result;
  }

  private List<Entity> getOldValues(Entity issue, Entity entity) {
    List<Entity> result = new ArrayList<Entity>();
    String linkName = getValuesLinkName(entity);
    TransientEntity transientIssue = (TransientEntity) issue;
    if (linkName == null || transientIssue.isNew()) {
      return result;
    }
    result.addAll(getCurrentValues(issue, entity));
    for (Entity added : transientIssue.getAddedLinks(linkName)) {
      result.remove(added);
    }
    for (Entity removed : transientIssue.getRemovedLinks(linkName)) {
      if (!result.contains(removed)) {
        result.add(removed);
      }
    }
    return result;
  }

  /**
   * Issues link to the values of a bundle field under the id of the field's prototype; null when
   * the condition has no field.
   */
  private String getValuesLinkName(Entity entity) {
    Entity field = AssociationSemantics.getToOne(entity, "field");
    if (field == null) {
      return null;
    }
    return PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "prototype"), "id", String.class, null);
  }
}

/*
 * Base type for custom fields that hold at most one bundle element per issue. The value is a
 * to-one link on the issue, named by the prototype's id. getValue reads that link, and setValue
 * writes it through an undirected many-to-one association that uses the same name on both sides.
 * The multi-value operations adapt to this: getValues yields zero or one item, setValues keeps the
 * first, and addValue and removeValue delegate to SingleValueTypeUtil. canSetValue limits values
 * to elements of the bundle configured for the issue's project.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.IssueContainer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public abstract class SingleBundleFieldType<T extends Entity> extends BundleCustomFieldType<T> {
  public Iterable<Entity> filterIssues(final Iterable<Entity> issues, final Entity prototype, final T value) {
    return filterIssuesByValue(issues, prototype, value);
  }

  public Iterable<Entity> selectValues(final Iterable<Entity> issues, final Entity prototype) {
    // Collects the distinct targets of the prototype-named link across the given issues.
    return QueryOperations.selectDistinct(issues, ((AbstractCustomFieldPrototypeImpl) (Object) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype));
  }

  public Iterable<Object> getValues(final Entity issue, final Entity prototype) {
    final T value = getValue(issue, prototype);
    // A missing value becomes an empty sequence rather than a sequence containing null.
    return EntityOperations.equals(value, null) ? Sequence.fromIterable(Collections.emptyList()) : Sequence.singleton(value);
  }

  public BundleFieldValueRenderer<T> getValueRenderer(final String nullValueText) {
    return new BundleFieldValueRenderer<T>(nullValueText);
  }

  public T getValue(final Entity issue, final Entity prototype) {
    return (T) AssociationSemantics.getToOne(issue, ((AbstractCustomFieldPrototypeImpl) (Object) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype));
  }

  public void setValues(final Entity issue, final Entity prototype, final Iterable<Object> values) {
    // Only the first element is used; any further values are ignored.
    this.setValue(issue, prototype, (T) Sequence.fromIterable(values).first());
  }

  public void setValue(final Entity issue, final Entity prototype, final T value) {
    final String id = ((AbstractCustomFieldPrototypeImpl) (Object) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype);
    // The prototype id serves as the link name in both directions, with the value on the "one"
    // side and the issue on the "many" side.
    UndirectedAssociationSemantics.setManyToOne(value, id, id, issue);
  }

  public boolean isMultiValue() {
    return false;
  }

  public SingleBundleFieldWrapper<T> getFieldWrapper(final IssueContainer issueContainer, final Entity field) {
    return new SingleBundleFieldWrapper<T>(issueContainer, field, this);
  }

  @Override
  public boolean canSetValue(Entity issue, Entity prototype, Object value) {
    // A veto from the parent type wins before any bundle check runs.
    if (!super.canSetValue(issue, prototype, value)) {
      return false;
    }
    // Resolves the project custom field for the issue's project and this prototype, viewed as a
    // BundleProjectCustomField.
    Entity field = DnqUtils.cast(((CustomFieldPrototypeImpl) (Object) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getProjectCustomField(AssociationSemantics.getToOne(issue, "project"), prototype), "BundleProjectCustomField");
    if (value == null) {
      // Null is accepted only when the project field's canBeEmpty flag is set.
      return (Boolean) PrimitiveAssociationSemantics.get(field, "canBeEmpty", Boolean.class, null);
    }
    // A non-null value must be a Field and one of the children of the project field's bundle. For
    // example, an element from another bundle returns false.
    return DnqUtils._instanceOf(value, "Field") && QueryOperations.contains(AssociationSemantics.getToMany(AssociationSemantics.getToOne(field, "bundle"), "children"), DnqUtils.cast(value, "Field"));
  }

  public void addValue(final Entity issue, final Entity prototype, final Object value) {
    SingleValueTypeUtil.addValue(issue, prototype, value);
  }

  public void removeValue(final Entity issue, final Entity prototype, final Object value) {
    SingleValueTypeUtil.removeValue(issue, prototype, value);
  }
}

/*
 * Lets the issue UI edit a custom field whose issue value is a set of bundle elements. Possible
 * values come sorted from the field's bundle. Eager loading of values is turned off when that
 * bundle lazy-loads elements for drafts. showDlg opens the bundle's element dialog and adds the
 * picked element to the current set. setValue avoids rewriting a set that already holds the same
 * elements, and the fake-value accessors are plain aliases for the real value, so they follow the
 * same rule.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistent.IssueContainer;
import jetbrains.charisma.plugins.ComplexCustomFieldWrapper;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class MultiBundleFieldWrapper<T extends Entity> extends ComplexCustomFieldWrapper<Entity, Iterable<T>> {
  public MultiBundleFieldWrapper(final IssueContainer issueContainer, final Entity field, final CustomFieldType type) {
    super(issueContainer, field, type);
  }

  /**
   * Follows the field's "bundle" link and asks FieldBundleImpl for its elements in sorted order.
   */
  public Iterable<Entity> getPossibleValues() {
    return ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "bundle"), "FieldBundle")).getSorted(AssociationSemantics.getToOne(field, "bundle"));
  }

  public Entity getProjectCustomField() {
    return super.getProjectCustomField();
  }

  /**
   * True only when the parent allows eager loading and the bundle, reached through
   * BundleProjectCustomFieldImpl.getBundle, does not lazy-load its elements for drafts.
   */
  public boolean eagerLoadValues() {
    return super.eagerLoadValues() && !(((BundleImpl) DnqUtils.getPersistentClassInstance(((BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "BundleProjectCustomField")).getBundle(field), "Bundle")).isLazyLoadElementsForDraft(((BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "BundleProjectCustomField")).getBundle(field)));
  }

  public void showDlg(final TemplateComponent template, final String valueName, final _FunctionTypes._void_P0_E0 callback) {
    ((BundleImpl) DnqUtils.getPersistentClassInstance(((BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "BundleProjectCustomField")).getBundle(field), "Bundle")).showElementDialog(template, null, valueName, new _FunctionTypes._void_P1_E0<Entity>() {
      // This parameter shadows the wrapper's field: inside invoke, "field" is the element picked
      // in the dialog.
      public void invoke(final Entity field) {
        // Unions the current value with the picked element and writes the result back through
        // setValue, then runs the caller's callback.
        setFakeValue(QueryOperations.union(getFakeValue(), QueryOperations.singleton(field)));
        callback.invoke();
      }
    }, ((BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "BundleProjectCustomField")).getBundle(field));
  }

  public Iterable<T> getValue() {
    return (Iterable) this.getFieldValue();
  }

  /**
   * An empty input clears the field by storing null rather than an empty set.
   */
  public void setValue(final Iterable<T> value) {
    Iterable<Entity> valueSeq = (Iterable<Entity>) (Iterable) value;
    if (QueryOperations.isEmpty(valueSeq)) {
      this.setFieldValue(null);
    } else {
      Iterable<Entity> fieldValueSeq = (Iterable) getFieldValue();
      // Returns without writing when every current element is in the new set and both sets have
      // the same size. Example: current {A,B} and new {B,A} gives no write; new {A} leaves B
      // behind and is written; new {A,B,C} drops nothing, but 3 ≠ 2, so it is written.
      if (QueryOperations.isEmpty(QueryOperations.exclude(fieldValueSeq, valueSeq)) && QueryOperations.getSize(valueSeq) == QueryOperations.getSize(fieldValueSeq)) {
        return;
      }
      this.setFieldValue(value);
    }
  }

  public Iterable<Entity> getFakeValue() {
    return (Iterable) this.getFieldValue();
  }

  public void setFakeValue(final Iterable<Entity> value) {
    this.setValue((Iterable<T>) (Iterable) value);
  }
}

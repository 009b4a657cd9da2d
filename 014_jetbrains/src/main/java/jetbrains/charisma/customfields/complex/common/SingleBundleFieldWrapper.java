/*
 * Single-value counterpart of MultiBundleFieldWrapper, letting the issue UI edit a custom field
 * whose value is one bundle element. Possible values and the eager-loading rule come from the
 * field's bundle in the same way. Here the dialog's pick replaces the current value instead of
 * being added to it, and setValue writes without comparing against the stored value. The
 * fake-value accessors alias the real value.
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
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class SingleBundleFieldWrapper<T extends Entity> extends ComplexCustomFieldWrapper<Entity, T> {
  public SingleBundleFieldWrapper(final IssueContainer issueContainer, final Entity field, final CustomFieldType type) {
    super(issueContainer, field, type);
  }

  public Iterable<Entity> getPossibleValues() {
    // Follows the field's "bundle" link and asks FieldBundleImpl for its elements in sorted order.
    return ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "bundle"), "FieldBundle")).getSorted(AssociationSemantics.getToOne(field, "bundle"));
  }

  /**
   * True only when the parent allows eager loading and the bundle from
   * BundleProjectCustomFieldImpl.getBundle does not lazy-load its elements for drafts.
   */
  public boolean eagerLoadValues() {
    return super.eagerLoadValues() && !(((BundleImpl) DnqUtils.getPersistentClassInstance(((BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "BundleProjectCustomField")).getBundle(field), "Bundle")).isLazyLoadElementsForDraft(((BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "BundleProjectCustomField")).getBundle(field)));
  }

  public void showDlg(final TemplateComponent template, final String valueName, final _FunctionTypes._void_P0_E0 callback) {
    ((BundleImpl) DnqUtils.getPersistentClassInstance(((BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "BundleProjectCustomField")).getBundle(field), "Bundle")).showElementDialog(template, null, valueName, new _FunctionTypes._void_P1_E0<Entity>() {
      // This parameter shadows the wrapper's field and holds the element picked in the dialog.
      public void invoke(final Entity field) {
        // Replaces the current value with the pick, then runs the caller's callback.
        setFakeValue(field);
        callback.invoke();
      }
    }, ((BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "BundleProjectCustomField")).getBundle(field));
  }

  public T getValue() {
    return (T) this.getFieldValue();
  }

  public void setValue(final T value) {
    // Writes on every call, even when the value is unchanged, and null is passed straight through.
    this.setFieldValue(value);
  }

  public Entity getFakeValue() {
    return (Entity) this.getValue();
  }

  /**
   * Routes through setValue, so a fake value and a real value are stored the same way.
   */
  public void setFakeValue(final Entity value) {
    this.setValue((T) value);
  }
}

/*
 * Binds one project custom field entity to one issue and reads, writes and renders that field's
 * value on it. The constructor resolves the value renderer, the interned field name and the
 * localized display name once through the field's prototype. Every read and write goes back
 * through the prototype each time. Presentations render at BASIC, FULL or PRIMITIVE detail, and on
 * draft issues a mandatory field with no value shows a localized "set value" prompt instead. A
 * write is dropped when the field entity has been removed, or when the prototype's type is no
 * longer the type captured at construction; in the second case a message is shown in the
 * container.
 */
package jetbrains.charisma.plugins;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.errors.IssueAwareReadonlyTransactionException;
import jetbrains.charisma.misc.Message;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.DraftIssueContaier;
import jetbrains.charisma.persistent.IssueContainer;
import jetbrains.charisma.smartui.executor.ComponentCallback;
import jetbrains.exodus.database.exceptions.EntityRemovedException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException;
import jetbrains.exodus.env.ReadonlyTransactionException;
import jetbrains.exodus.util.StringInterner;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.customfields.DetalizationLevel;
import jetbrains.youtrack.api.customfields.FieldValueRenderer;

import org.jetbrains.annotations.Nullable;

public abstract class CustomFieldWrapper<T extends Entity, V> {
  /**
   * The project custom field entity, as opposed to the issue the value belongs to.
   */
  protected T field;
  protected String name;
  /**
   * The localized field name; it falls back to the plain name when none is set.
   */
  private String namePresenatation;
  protected IssueContainer issueContainer;
  protected FieldValueRenderer<V> valueRenderer;
  /**
   * Captured at construction. setFieldValue compares it by reference with the prototype's current
   * type before it writes.
   */
  protected CustomFieldType type;

  protected CustomFieldWrapper(IssueContainer issue, T field, CustomFieldType type) {
    this.field = field;
    this.issueContainer = issue;
    this.type = type;
    // Cached here, so getValueRenderer and every presentation method use this same renderer
    // instance for the wrapper's whole lifetime.
    this.valueRenderer = ((ProjectCustomFieldImpl) (DnqUtils.getPersistentClassInstance(this.field, "ProjectCustomField"))).getValueRenderer(this.field);
    Entity prototype = ((ProjectCustomFieldImpl) (DnqUtils.getPersistentClassInstance(field, "ProjectCustomField"))).getPrototype(field);
    this.name = StringInterner.intern((String) PrimitiveAssociationSemantics.get(prototype, "name", String.class, null));
    this.namePresenatation = (String) PrimitiveAssociationSemantics.get(prototype, "localizedName", String.class, null);
    // A null or empty localizedName falls back to name, which is already interned. For example, a
    // localizedName of "" makes getFieldNamePresentation return the same value as getFieldName.
    if (this.namePresenatation == null || this.namePresenatation.length() == 0) {
      this.namePresenatation = this.name;
    } else {
      this.namePresenatation = StringInterner.intern(this.namePresenatation);
    }
  }

  /**
   * Reads through the captured type against the prototype. Removal exceptions become null, so a
   * deleted field looks the same to callers as an unset value.
   */
  protected V getFieldValue() {
    try {
      return (V) type.getValue(getIssue(), ((ProjectCustomFieldImpl) (DnqUtils.getPersistentClassInstance(field, "ProjectCustomField"))).getPrototype(field));
    } catch (EntityRemovedException e) {
      return null;
    } catch (EntityRemovedInDatabaseException e) {
      return null;
    }
  }

  protected void setFieldValue(V value) {
    // A removed field returns silently. A type mismatch returns after verifyTypeAndNotificateFail
    // has shown its message.
    if (EntityOperations.isRemoved(field) || !verifyTypeAndNotificateFail(issueContainer)) {
      return;
    }
    // Reads the current value through the prototype before writing; this is what lets a null write
    // be skipped when the value is already empty.
    V v = (V) ((CustomFieldPrototypeImpl) (DnqUtils.getPersistentClassInstance(((ProjectCustomFieldImpl) (DnqUtils.getPersistentClassInstance(field, "ProjectCustomField"))).getPrototype(field), "CustomFieldPrototype"))).getValue(getIssue(), ((ProjectCustomFieldImpl) (DnqUtils.getPersistentClassInstance(field, "ProjectCustomField"))).getPrototype(field));
    try {
      // A non-null value is always written. A null is written only when a value is currently set,
      // and null over null writes nothing.
      if (value != null) {
        ((CustomFieldPrototypeImpl) (DnqUtils.getPersistentClassInstance(((ProjectCustomFieldImpl) (DnqUtils.getPersistentClassInstance(field, "ProjectCustomField"))).getPrototype(field), "CustomFieldPrototype"))).setValue(getIssue(), value, ((ProjectCustomFieldImpl) (DnqUtils.getPersistentClassInstance(field, "ProjectCustomField"))).getPrototype(field));
      } else if (v != null) {
        ((CustomFieldPrototypeImpl) (DnqUtils.getPersistentClassInstance(((ProjectCustomFieldImpl) (DnqUtils.getPersistentClassInstance(field, "ProjectCustomField"))).getPrototype(field), "CustomFieldPrototype"))).setValue(getIssue(), null, ((ProjectCustomFieldImpl) (DnqUtils.getPersistentClassInstance(field, "ProjectCustomField"))).getPrototype(field));
      }
    } catch (ReadonlyTransactionException e) {
      // Wraps the read-only failure together with the issue, so handlers know which issue the
      // write was for.
      throw new IssueAwareReadonlyTransactionException(getIssue(), e);
    }
  }

  public final String getPresentation() {
    V v = getFieldValue();
    // Drafts get the prompt text instead of a rendered value, both here and in
    // getFullPresentation.
    if (showMandatoryFieldText(v)) {
      return getSetValueMessage();
    }
    return StringInterner.intern(getValueRenderer().getPresentation(v, DetalizationLevel.BASIC));
  }

  public final String getFullPresentation() {
    V v = getFieldValue();
    if (showMandatoryFieldText(v)) {
      return getSetValueMessage();
    }
    return StringInterner.intern(getValueRenderer().getPresentation(v, DetalizationLevel.FULL));
  }

  /**
   * Unlike the two presentation methods, this never substitutes the mandatory-field prompt.
   */
  public final String getString() {
    return StringInterner.intern(getValueRenderer().getPresentation(getFieldValue(), DetalizationLevel.PRIMITIVE));
  }

  @Nullable
  public String getEmptyElementText() {
    // Returns the field's nullValueText only when the field allows an empty value, and null
    // otherwise.
    return ((Boolean) PrimitiveAssociationSemantics.get(field, "canBeEmpty", Boolean.class, null)) ? StringInterner.intern((String) PrimitiveAssociationSemantics.get(field, "nullValueText", String.class, null)) : null;
  }

  public String getFieldNamePresentation() {
    return namePresenatation;
  }

  public String getFieldName() {
    return name;
  }

  public FieldValueRenderer<V> getValueRenderer() {
    return valueRenderer;
  }

  public boolean isWriteAccessible() {
    return ((ProjectCustomFieldImpl) (DnqUtils.getPersistentClassInstance(field, "ProjectCustomField"))).isWriteAccessible(getIssue(), field);
  }

  public T getProjectCustomField() {
    return field;
  }

  public Entity getIssue() {
    return issueContainer.getIssue();
  }

  /**
   * Registers the callback on the issue's ComponentCallback, keyed by the field name.
   */
  public void registerCallback(_FunctionTypes._void_P1_E0<? super String> callback) {
    String fieldName = getFieldName();
    Entity issue = getIssue();
    final Entity it = issue;
    ComponentCallback.getCallback(it).register(fieldName, callback);
  }

  private boolean showMandatoryFieldText(V v) {
    // True only for a draft container whose field disallows empty values and whose value is either
    // null or an empty Iterable. For example, a draft issue with an empty list in a multi-value
    // field whose canBeEmpty is false yields true.
    return (v == null && issueContainer instanceof DraftIssueContaier || v != null && issueContainer instanceof DraftIssueContaier && v instanceof Iterable && Sequence.fromIterable(((Iterable) v)).isEmpty()) && !(Boolean) PrimitiveAssociationSemantics.get(field, "canBeEmpty", Boolean.class, null);
  }

  private boolean verifyTypeAndNotificateFail(IssueContainer container) {
    // Reference comparison between the prototype's current type and the type captured at
    // construction.
    if (((AbstractCustomFieldPrototypeImpl) (DnqUtils.getPersistentClassInstance(((ProjectCustomFieldImpl) (DnqUtils.getPersistentClassInstance(field, "ProjectCustomField"))).getPrototype(field), "AbstractCustomFieldPrototype"))).getType(((ProjectCustomFieldImpl) (DnqUtils.getPersistentClassInstance(field, "ProjectCustomField"))).getPrototype(field)) == type) {
      return true;
    }
    String message = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldWrapper.Type_of_custom_field_<b>{0}</b>_has_been_changed_<a_href_javascript_window_location_reload_>Reload</a>", new Object[]{PrimitiveAssociationSemantics.get(((ProjectCustomFieldImpl) (DnqUtils.getPersistentClassInstance(field, "ProjectCustomField"))).getPrototype(field), "name", String.class, null)});

    // Shows the localized notice, which names the field, in the given container. Returning false
    // then makes setFieldValue skip the write.
    Message.show(message, container);
    return false;
  }

  public String getCssClass() {
    // Reads the value again, then asks the renderer for its CSS class.
    return getValueRenderer().getCssClass(getValue());
  }

  public CustomFieldType getType() {
    return type;
  }

  public V getValue() {
    return getFieldValue();
  }

  public void setValue(V value) {
    setFieldValue(value);
  }

  public static String getSetValueMessage() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldWrapper.Set_value", new Object[0]);
  }
}

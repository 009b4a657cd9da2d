/*
 * Base wrapper for custom fields whose values come from a set of possible entities. It decides
 * whether values load eagerly and which element dialog edits the field's bundle.
 */
package jetbrains.charisma.plugins;

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.IssueContainer;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public abstract class ComplexCustomFieldWrapper<T extends Entity, V> extends CustomFieldWrapper<T, V> {
  protected ComplexCustomFieldWrapper(IssueContainer issue, T field, CustomFieldType type) {
    super(issue, field, type);
  }

  public abstract Iterable<Entity> getPossibleValues();

  public boolean eagerLoadValues() {
    // Values load eagerly only while the wrapped issue is still a draft.
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(getIssue(), "Issue")).isDraft(getIssue());
  }

  public String getElementDialog() {
    // The dialog is chosen from the request-scoped data holder, keyed by the bundle of this
    // project custom field.
    return IssueRequestDataHolder.get().getBundleElementDialog(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getBundle(field));
  }
}

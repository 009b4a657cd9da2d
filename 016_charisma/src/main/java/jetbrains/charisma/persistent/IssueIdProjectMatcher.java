/*
 * A field value that carries an optional project for issue-id prefix trees, whose matches methods
 * test predicates against it. acceptsPredefinedField decides which other predefined fields may
 * combine with it. The remaining members return fixed values, mostly null.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.smartui.parser.filterCreator.PredefinedFieldValue;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.IFieldValue;
import jetbrains.youtrack.api.parser.LocalContext;
import jetbrains.youtrack.api.parser.Suggestion;

import org.jetbrains.annotations.Nullable;

public class IssueIdProjectMatcher implements IFieldValue, PredefinedFieldValue {
  /**
   * May be null; IssueNumberPrefixIterable builds its matcher with no project.
   */
  private Entity project;

  public IssueIdProjectMatcher(Entity project) {
    this.project = project;
  }

  public Entity getProject() {
    return this.project;
  }

  @Nullable
  public String getHeavyRequestMessage(IField field) {
    return null;
  }

  public boolean isUnintersectable() {
    return false;
  }

  public IField getAloneField() {
    return (IField) ServiceLocator.getBean("predefinedFieldIssue");
  }

  /**
   * Links and similar-to fields are always accepted. The issue field is accepted when this matcher
   * has no project, when projects is empty, or when projects contains it; for project P and
   * projects {Q} the result is false. Any other field is rejected.
   */
  public boolean acceptsPredefinedField(IContext context, IContext.Activity activity, Iterable<Entity> projects, IField anotherField) {
    // Fields are compared by identity with the beans, so they must be the same bean instances.
    if (anotherField == (IField) ServiceLocator.getBean("predefinedFieldLinks") || anotherField == (IField) ServiceLocator.getBean("predefinedFieldSimilarTo")) {
      return true;
    }
    if (anotherField == (IField) ServiceLocator.getBean("predefinedFieldIssue")) {
      return (EntityOperations.equals(this.project, null)) || QueryOperations.isEmpty(projects) || QueryOperations.contains(projects, this.project);
    }
    return false;
  }

  public boolean matchesContext(IContext context) {
    return true;
  }

  public Iterable<Entity> filter(IField field, IContext context, Entity entity) {
    return null;
  }

  public Boolean matchesIssue(Entity issue, IField field, IContext context, Entity entity) {
    return null;
  }

  public String getName() {
    return null;
  }

  public String getRangeEndName() {
    return null;
  }

  public Suggestion getSuggestion(LocalContext localContext, String matching, int completionStart, int completionEnd) {
    return null;
  }

  public boolean isPrimary() {
    return true;
  }

  public Object getFieldValue() {
    return null;
  }
}

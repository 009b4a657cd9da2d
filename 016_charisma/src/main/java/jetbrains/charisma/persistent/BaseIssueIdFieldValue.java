/*
 * Wraps one issue as a value in an issue search query, used by three predefined fields: issue,
 * links and similar-to. It supplies the completion suggestion for the issue, the matching issue
 * set for each field, and an in-memory yes/no match. Two such values can also form a range:
 * getRange checks that both issues belong to a compatible project and orders their
 * "numberInProject" numbers. getIssueRange queries with that range and matchesIssueRange tests a
 * single issue against it. Every method reads the single issue held in the shared field.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.links.persistent.IssueLinkPrototypeUtil;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.smartui.inplaceSimilarIssue.SimilarIssuesCalculator;
import jetbrains.charisma.smartui.parser.filterCreator.PredefinedFieldRangeValue;
import jetbrains.charisma.smartui.parser.filterCreator.ProjectContextual;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyRange;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.IFieldValue;
import jetbrains.youtrack.api.parser.LocalContext;
import jetbrains.youtrack.api.parser.Suggestion;
import jetbrains.youtrack.api.parser.SuggestionType;

import org.jetbrains.annotations.Nullable;
import org.apache.commons.lang.StringUtils;

public abstract class BaseIssueIdFieldValue implements IFieldValue<Entity>, ProjectContextual, PredefinedFieldRangeValue {

  /**
   * The issue this value stands for; most methods read it without checking for null.
   */
  protected Entity issue;

  public BaseIssueIdFieldValue(Entity issue) {
    this.issue = issue;
  }

  @Override
  public Suggestion getSuggestion(LocalContext context, final String matching, int completionStart, int completionEnd) {
    Suggestion suggestion = null;
    // With no issue there is nothing to suggest, so the result stays null.
    if (!(EntityOperations.equals(this.issue, null))) {
      final int matchingStart = getMatchingStart();
      // The label is the issue id and the description is the summary cut to its first 30
      // characters. The highlighted span starts at getMatchingStart() and covers matching.length()
      // characters; for example, typing "AB-1" highlights 0 to 4.
      suggestion = new Suggestion(((IssueImpl) DnqUtils.getPersistentClassInstance(this.issue, "Issue")).getId(this.issue), StringUtils.substring((String) PrimitiveAssociationSemantics.get(this.issue, "summary", String.class, null), 0, 30), completionStart, completionEnd, matchingStart, matchingStart + matching.length(), SuggestionType.CATEGORY_VALUE);
      if (((IssueImpl) DnqUtils.getPersistentClassInstance(this.issue, "Issue")).isResolved(this.issue)) {
        suggestion.setOptionCssClass(Suggestion.RESOLVED_ISSUE_CSS_CLASS);
      }
    }
    return suggestion;
  }

  public boolean isPrimary() {
    return true;
  }

  public boolean isUnintersectable() {
    return false;
  }

  public int getMatchingStart() {
    return 0;
  }

  public IField getAloneField() {
    return (IField) ServiceLocator.getBean("predefinedFieldIssue");
  }

  @Override
  public boolean acceptsPredefinedField(IContext context, IContext.Activity activity, Iterable<Entity> projects, IField field) {
    // Because && binds tighter than ||, the links and similar-to fields are accepted
    // unconditionally. The issue field is accepted only when projects is null or empty, or
    // contains the issue's project.
    return field == (IField) ServiceLocator.getBean("predefinedFieldLinks") || field == (IField) ServiceLocator.getBean("predefinedFieldSimilarTo") || field == (IField) ServiceLocator.getBean("predefinedFieldIssue") && (projects == null || QueryOperations.isEmpty(projects) || QueryOperations.contains(projects, ((IssueImpl) DnqUtils.getPersistentClassInstance(this.issue, "Issue")).getProject(this.issue)));
  }

  @Override
  public Iterable<Entity> filter(IField filterGroup, IContext context, Entity me) {
    // Fields are compared with the beans from the service locator; a field that is none of the
    // three gives null.
    if (((IField) ServiceLocator.getBean("predefinedFieldLinks")).equals(filterGroup)) {
      return IssueLinkPrototypeUtil.getAllLinkedIssues(this.issue);
    } else if (((IField) ServiceLocator.getBean("predefinedFieldIssue")).equals(filterGroup)) {
      return QueryOperations.singleton(this.issue);
    } else if (((IField) ServiceLocator.getBean("predefinedFieldSimilarTo")).equals(filterGroup)) {
      // Similar issues are computed for the current user, with the boolean flag passed as false.
      return SimilarIssuesCalculator.findSimilar(this.issue, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), false);
    }
    return null;
  }

  @Override
  public Boolean matchesIssue(Entity issue, IField filterGroup, IContext context, Entity me) {
    // Only the links and issue fields are decided here; similar-to and any other field give null.
    if (((IField) ServiceLocator.getBean("predefinedFieldLinks")).equals(filterGroup)) {
      return QueryOperations.contains(IssueLinkPrototypeUtil.getAllLinkedIssues(this.issue), issue);
    } else if (((IField) ServiceLocator.getBean("predefinedFieldIssue")).equals(filterGroup)) {
      return EntityOperations.equals(issue, this.issue);
    }
    return null;
  }

  @Override
  public Iterable<Entity> getIssueRange(IField field, IFieldValue rightBound, IContext context, Entity me) {
    Tuples._3<Entity, Long, Long> range = getRange(field, rightBound);
    if (range != null) {
      Entity project = range._0();
      // With no project in the range, all issues are searched; otherwise only issues linked to
      // that project.
      Iterable<Entity> issues = EntityOperations.equals(project, null) ? QueryOperations.queryGetAll("Issue") : QueryOperations.query(null, "Issue", new LinkEqual("project", project));
      // Joins two half-open bounds on "numberInProject", at least l and at most r, into one range.
      // For AB-5 to AB-2 this becomes numbers 2 through 5 in project AB.
      return QueryOperations.query(issues, "Issue", new And(new PropertyRange("numberInProject", range._1(), PrimitiveAssociationSemantics.positiveInfinity(Long.class)), new PropertyRange("numberInProject", PrimitiveAssociationSemantics.negativeInfinity(Long.class), range._2())));
    }
    return null;
  }

  @Override
  public Boolean matchesIssueRange(Entity issue, IField field, IFieldValue rightBound, IContext context, Entity me) {
    Tuples._3<Entity, Long, Long> range = getRange(field, rightBound);
    if (range != null) {
      // Mirrors the query in getIssueRange: the project must match unless the range has none, and
      // the issue number must lie between both bounds inclusive.
      return (EntityOperations.equals(range._0(), null) || EntityOperations.equals(AssociationSemantics.getToOne(issue, "project"), range._0())) && range._1() <= (Long) PrimitiveAssociationSemantics.get(issue, "numberInProject", Long.class, null) && (Long) PrimitiveAssociationSemantics.get(issue, "numberInProject", Long.class, null) <= range._2();
    }
    return null;
  }

  private Tuples._3<Entity, Long, Long> getRange(IField field, IFieldValue rightBound) {
    Tuples._3<Entity, Long, Long> result = null;
    // A range exists only for the issue field and when the right bound is also an issue-id value;
    // otherwise the result is null.
    if (objectsEqual(field, (IField) ServiceLocator.getBean("predefinedFieldIssue")) && rightBound instanceof BaseIssueIdFieldValue) {
      BaseIssueIdFieldValue thatIssue = (BaseIssueIdFieldValue) rightBound;
      Entity thisProject = this.getRangeProject();
      Entity thatProject = thatIssue.getRangeProject();
      // Either side may lack a project, but two different non-null projects give no range.
      if (EntityOperations.equals(thisProject, null) || EntityOperations.equals(thatProject, null) || EntityOperations.equals(thisProject, thatProject)) {
        // Prefers this value's project, then the right bound's, and falls back to null.
        Entity project = !(EntityOperations.equals(thisProject, null)) ? thisProject : !(EntityOperations.equals(thatProject, null)) ? thatProject : null;
        long l = (Long) PrimitiveAssociationSemantics.get(this.issue, "numberInProject", Long.class, null);
        long r = (Long) PrimitiveAssociationSemantics.get(thatIssue.getFieldValue(), "numberInProject", Long.class, null);
        // order the bounds so that l <= r
        if (l > r) {
          // Swaps l and r without a temporary using XOR: with l=7 and r=3, l becomes 4, then r
          // becomes 7, then l becomes 3.
          l = l ^ r;
          r = r ^ l;
          l = l ^ r;
        }
        result = MultiTuple.from(project, Long.valueOf(l), Long.valueOf(r));
      }
    }
    return result;
  }

  public boolean matchesContext(IContext context) {
    return true;
  }

  @Override
  public Entity getFieldValue() {
    return this.issue;
  }

  @Override
  public String getName() {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(this.issue, "Issue")).getId(this.issue);
  }

  @Override
  public Entity getMatchingProject() {
    // Reads the project link directly and returns null when there is no issue, unlike
    // getRangeProject, which asks the issue type with no null check.
    return !(EntityOperations.equals(this.issue, null)) ? AssociationSemantics.getToOne(this.issue, "project") : null;
  }

  public Entity getRangeProject() {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(this.issue, "Issue")).getProject(this.issue);
  }

  public String getRangeEndName() {
    return null;
  }

  @Override
  @Nullable
  public String getHeavyRequestMessage(IField filterGroup) {
    return null;
  }

  private static boolean objectsEqual(Object a, Object b) {
    // Null-safe equality: two nulls are equal, and a null never equals a non-null value.
    return a != null ? a.equals(b) : a == b;
  }
}

/*
 * Filters parser candidates against a set of projects and fields. A field node passes if it is
 * readable in those projects. A field value passes if one of the given fields accepts it for the
 * context and activity; when no fields are given, the value's own single field decides. Any other
 * object passes.
 */
package jetbrains.youtrack.search.parser.predicate;

import java.util.Collection;

import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.ReadableFieldNode;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.IFieldValue;

public class MatchProjectsAndCategoryPredicate implements IPredicate {

  private IContext context;
  private IContext.Activity activity;
  private Collection<Entity> projects;
  private Iterable<IField> fields;
  public MatchProjectsAndCategoryPredicate(IContext context, IContext.Activity activity, Collection<Entity> projects, Iterable<IField> fields) {
    this.context = context;
    this.activity = activity;
    this.projects = projects;
    this.fields = fields;
  }
  public boolean matches(Object filterNode) {
    if (filterNode instanceof ReadableFieldNode) {
      return ((ReadableFieldNode) filterNode).isReadAccessibleInProjects(projects);
    } else if (filterNode instanceof IFieldValue) {
      // While a query is being suggested, a value whose shouldSuggest is false is hidden before
      // any field check.
      if (isLocalizedFieldValueFoundInSuggestingByEnglishName(filterNode)) {
        return false;
      }
      final IFieldValue filterValue = (IFieldValue) filterNode;
      // A non-empty field list takes precedence, and the alone field is consulted only when the
      // list is empty.
      if (Sequence.fromIterable(fields).isNotEmpty()) {
        return Sequence.fromIterable(fields).any(new IWhereFilter<IField>() {
          public boolean accept(IField it) {
            return it.acceptsFieldValue(context, activity, projects, filterValue);
          }
        });
      }
      IField aloneField = filterValue.getAloneField();
      // With no fields and a null alone field, the value is rejected.
      return (aloneField != null) && (aloneField.acceptsFieldValue(context, activity, projects, filterValue));
    } else {
      return true;
    }
  }

  /**
   * True only for the SUGGESTING_QUERY activity on a BaseFieldValue that says it should not be
   * suggested.
   */
  private boolean isLocalizedFieldValueFoundInSuggestingByEnglishName(Object node) {
    return activity == IContext.Activity.SUGGESTING_QUERY && node instanceof BaseFieldValue && !(((BaseFieldValue) node).shouldSuggest());
  }
}

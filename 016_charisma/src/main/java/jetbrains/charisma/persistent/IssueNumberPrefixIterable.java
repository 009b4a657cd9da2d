/*
 * Suggests issues for a positive number typed as a query prefix. Both lookups collect Issue
 * entities, either by exact number or by each project's number-prefix search, and pass them
 * through toFieldValue. toFieldValue removes drafts and deleted issues, sorts by project name and
 * wraps each issue as a suggestion value. matches decides whether this source applies to a given
 * predicate.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Collections;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByLinkProperty;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.mps.parser.runtime.prefixTree.LongPrefixIterable;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.IFieldValue;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.core.security.Permissions;

public class IssueNumberPrefixIterable extends LongPrefixIterable<IFieldValue> {
  /**
   * Built with a null argument and used only by matches, as the value each predicate is tested
   * against.
   */
  private IFieldValue projectMatcher = new IssueIdProjectMatcher(null);

  public IssueNumberPrefixIterable() {
  }

  /**
   * A number of zero or less gives nothing. This lookup matches numberInProject exactly, so "1"
   * does not give issue 12; getDescendantValues gives the numbers that start with the digits.
   */
  public Iterable<IFieldValue> getValues(long prefix) {
    if (prefix > 0) {
      return toFieldValue((QueryOperations.<Entity>query(null, "Issue", new PropertyEqual("numberInProject", prefix))));
    } else {
      return Sequence.fromIterable(Collections.<IFieldValue>emptyList());
    }
  }

  public Iterable<IFieldValue> getDescendantValues(long prefix) {
    if (prefix > 0) {
      // Starting from an empty Issue set lets concat build up the result, so with no projects the
      // method returns nothing.
      Iterable<Entity> issues = QueryOperations.empty("Issue");
      // Each project adds its own prefix matches; toFieldValue re-sorts the combined set by
      // project name, so the loop order does not affect the result.
      for (Entity project : QueryOperations.queryGetAll("Project")) {
        issues = QueryOperations.concat(issues, ((ProjectImpl) DnqUtils.<Entity>getPersistentClassInstance(project, "Project")).getIssuesByNumberPrefix(prefix, project));
      }
      return toFieldValue(issues);
    } else {
      return Sequence.fromIterable(Collections.<IFieldValue>emptyList());
    }
  }

  public boolean matches(IPredicate<IFieldValue> predicate) {
    // A null predicate means no filter, so this source always matches.
    return predicate == null || predicate.matches(projectMatcher);
  }

  private Iterable<IFieldValue> toFieldValue(Iterable<Entity> issues) {
    // Filtering happens here, before sorting and wrapping, so both lookups drop drafts and deleted
    // issues the same way.
    issues = ((Permissions) ServiceLocator.getBean("permissions")).excludeDraftsAndDeleted(issues);
    return Sequence.<Entity>fromIterable(QueryOperations.<Entity>query(issues, "Issue", new SortByLinkProperty(null, "Project", "name", "project", true))).<IFieldValue>select(new ISelector<Entity, IFieldValue>() {
      public IFieldValue select(Entity it) {
        return new IssueNumberPrefixIterable.IssueSuggestableFieldValue(it);
      }
    });
  }

  public static class IssueSuggestableFieldValue extends BaseIssueIdFieldValue {
    public IssueSuggestableFieldValue(Entity issue) {
      super(issue);
    }

    @Override
    public int getMatchingStart() {
      // Skips the project short name plus one character, so a short name "ABC" gives 4.
      return ((String) PrimitiveAssociationSemantics.<String>get(((IssueImpl) DnqUtils.<Entity>getPersistentClassInstance(issue, "Issue")).getProject(issue), "shortName", String.class, null)).length() + 1;
    }

    @Override
    public boolean isPrimary() {
      return false;
    }
  }
}

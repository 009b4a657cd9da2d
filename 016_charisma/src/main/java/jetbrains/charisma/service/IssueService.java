/*
 * Provides issue lookup helpers: sorting issues by key and suggesting issues whose id starts with
 * typed text. The sort by number in project is wrapped inside a sort by project short name. For
 * suggestions, the trimmed text is walked down the "ISSUE_ID" prefix tree. The values under that
 * node are optionally limited to the given projects and kept only for readable, non-draft issues
 * that pass the caller's filter. They are then turned into suggestion items, and null items are
 * dropped.
 */
package jetbrains.charisma.service;

import java.util.Collections;

import jetbrains.charisma.persistent.IssueIdProjectMatcher;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByLinkProperty;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.parser.runtime.lexer.CharSequenceIterable;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.IFieldValue;
import jetbrains.youtrack.api.parser.IPrefixTrees;
import jetbrains.youtrack.api.parser.LocalContext;
import jetbrains.youtrack.core.security.Operation;

import org.apache.commons.lang.StringUtils;

public class IssueService {
  /**
   * dir is passed to both sorts, so project names and numbers run in the same direction.
   */
  public static Iterable<Entity> getIssuesSortedByKey(Iterable<Entity> results, boolean dir) {
    return QueryOperations.query(QueryOperations.query(results, "Issue", new SortByProperty(null, "numberInProject", dir)), "Issue", new SortByLinkProperty(null, "Project", "shortName", "project", dir));
  }

  public static Iterable<SuggestItem> getIssueSuggestions(final String text, final Iterable<Entity> projects, final _FunctionTypes._return_P1_E0<? extends Boolean, ? super Entity> accessFilter) {
    final Wrappers._T<String> query = new Wrappers._T<String>(text);
    // Null text trims to null and then becomes an empty string, so the tree walk below never gets
    // a null query.
    query.value = StringUtils.defaultString(trimString(query.value));
    // Left null when projects is null or empty; only a non-empty project list builds a
    // restriction.
    final Wrappers._T<IPredicate<IFieldValue>> prefixTreeFilter = new Wrappers._T<IPredicate<IFieldValue>>(null);
    if (projects != null && !(QueryOperations.isEmpty(projects))) {
      prefixTreeFilter.value = new IPredicate<IFieldValue>() {
        public boolean matches(IFieldValue fv) {
          IssueIdProjectMatcher matcher = castOrNull(fv, IssueIdProjectMatcher.class);
          // Values that are not issue id project matchers pass; matchers pass only if their
          // project is in the given list.
          return matcher == null || QueryOperations.contains(projects, matcher.getProject());
        }
      };
    }
    final Context context = new Context();
    // Length of the trimmed query, or 0 when it is empty; it is passed with start 0 to each
    // getSuggestion call.
    final int queryLength = isNotEmptyString(query.value) ? query.value.length() : 0;
    return Sequence.fromIterable(Sequence.<IFieldValue>fromIterable(((Iterable<IFieldValue>) ((IPrefixTrees) ServiceLocator.getBean("prefixTrees")).read("ISSUE_ID", new _FunctionTypes._return_P1_E0<Iterable, PrefixIterable>() {
      public Iterable invoke(PrefixIterable tree) {
        if (tree != null) {
          PrefixIterator<IFieldValue> it = tree.prefixIterator();
          // If the query's characters cannot be followed in the tree, or the tree is null, an
          // empty list is returned.
          boolean valuesVisited = it.move(new CharSequenceIterable(query.value));
          if (valuesVisited) {
            return ((PrefixIterator<IFieldValue>) it).getDescendantValues(prefixTreeFilter.value);
          }
        }
        return Collections.<IFieldValue>emptyList();
      }
    }))).where(new IWhereFilter<IFieldValue>() {
      public boolean accept(IFieldValue it) {
        Entity issue = DnqUtils.cast(it.getFieldValue(), "Issue");
        // An issue is kept only if read access is granted, it is not a draft and accessFilter,
        // when given, returns true.
        return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(Operation.READ, issue) && !(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isDraft(issue)) && (accessFilter == null || (Boolean) accessFilter.invoke(issue));
      }
    })).select(new ISelector<IFieldValue, SuggestItem>() {
      public SuggestItem select(IFieldValue it) {
        return it.getSuggestion(new LocalContext(context), query.value, 0, queryLength);
      }
    }).where(new IWhereFilter<SuggestItem>() {
      public boolean accept(SuggestItem it) {
        // getSuggestion may return null for a value, and such items are removed here.
        return it != null;
      }
    });
  }

  public static String trimString(String s) {
    return s == null ? null : s.trim();
  }

  /**
   * Returns null instead of throwing when obj is not an instance of cls, which includes a null
   * obj.
   */
  private static <T> T castOrNull(Object obj, Class<T> cls) {
    return cls.isInstance(obj) ? (T) obj : null;
  }

  public static boolean isNotEmptyString(String s) {
    return s != null && s.length() > 0;
  }
}

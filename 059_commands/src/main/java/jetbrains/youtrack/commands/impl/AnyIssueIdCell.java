/*
 * A command cell over a token range that names an issue to link to, plus static helpers that build
 * issue completion suggestions. The issue comes from the IFieldValue given at construction;
 * isError and getText report a missing issue, one the user may not link, or a link from an issue
 * to itself. Suggestions join an id search, which matches a bare number, a project short name, or
 * "SHORTNAME-number", with a full-text search over summary and description once the prefix has
 * three or more characters. Both lists pass through the permissions bean for the current user and
 * leave out the selected issues.
 */
package jetbrains.youtrack.commands.impl;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.highlight.IssueFieldsDecorator;
import jetbrains.charisma.smartui.parser.filterCreator.FieldValueUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.Or;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.PropertyRange;
import jetbrains.exodus.query.PropertyStartsWith;
import jetbrains.exodus.query.QueryEngine;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.TextSearch;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IFieldValue;
import jetbrains.youtrack.api.parser.Suggestion;
import jetbrains.youtrack.api.parser.SuggestionType;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permissions;

import org.jetbrains.annotations.Nullable;
import org.apache.commons.lang.StringUtils;

public class AnyIssueIdCell extends AbstractTokensCell implements IIssueIdCell {
  /**
   * Supplies the issue this cell refers to; getIssue reads it on every call, so the cell holds no
   * copy of its own.
   */
  private IFieldValue<Entity> filterField;

  public AnyIssueIdCell(int startToken, int endToken, IFieldValue<Entity> filterField) {
    // The two nulls fill base-class arguments this cell does not use.
    super(startToken, endToken, null, null);
    this.filterField = filterField;
  }

  public Iterable<SuggestItem> getSuggestions(int pos) {
    // Passes the cell's token range, the context and the text from startToken up to pos to the
    // static suggestion builder.
    return getSuggestions(getTokens(), startToken, stopToken, getContext(), getStartOffset(pos), getEndOffset(pos), getMatch(pos), getText(startToken, pos));
  }

  public String getDebugDescription() {
    // Example: a cell with text "PRJ-7" that resolves to no issue gives "issueId:PRJ-7(bad)".
    return "issueId:" + super.getCellText() + ((EntityOperations.equals(getIssue(), null) ? "(bad)" : ""));
  }

  @Override
  public Entity getIssue() {
    return filterField.getFieldValue();
  }

  @Override
  public boolean isError() {
    // Three error cases, checked in order: no issue resolved, the issue is not accessible for the
    // LINK operation, or the selection is exactly this one issue.
    if (EntityOperations.equals(getIssue(), null)) {
      return true;
    } else if (!(((IssueImpl) DnqUtils.getPersistentClassInstance(getIssue(), "Issue")).isAccessible(Operation.LINK, getIssue()))) {
      return true;
    } else {
      // linking is an error only when the issue would be linked with itself
      Iterable<Entity> selected = getContext().getSelectedIssues();
      return QueryOperations.getSize(selected) == 1 && QueryOperations.contains(selected, getIssue());
    }
  }

  @Override
  public String getText() {
    Entity issue = getIssue();
    // For a non-null issue the message is either the LINK permission text with the issue id or the
    // self-link text. These match the two non-null error cases of isError; the plain cell text is
    // returned only when no issue is resolved.
    if (!(EntityOperations.equals(issue, null))) {
      if (!(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(Operation.LINK, issue))) {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AnyIssueIdCell.You_do_not_have_permission_to_add_link_for_issue_{0}", ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue));
      } else {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AnyIssueIdCell.Can_t_link_issue_with_itself");
      }
    } else {
      return super.getText();
    }
  }

  @Override
  public String getUnderlineStyle() {
    return "field";
  }

  public static Iterable<SuggestItem> getSuggestions(final List<Word> tokens, final int startToken, final int endToken, final IContext ctx, final int completionStart, final int completionEnd, final int match, final String prefix) {
    // The selection is materialised once, because it is read both for the id filter and for the
    // exclusion set below.
    final List<Entity> allSelectedIssues = Sequence.fromIterable(ctx.getSelectedIssues()).toListSequence();
    Collection<Entity> selectedIssuesById = Collections.emptyList();
    final String lowerCasePrefix = prefix.toLowerCase();
    // With more than one issue selected, the selected issues whose lowercased id contains the
    // prefix are gathered. For example, the prefix "12" matches "prj-123".
    if (allSelectedIssues.size() > 1) {
      selectedIssuesById = ListSequence.fromList(allSelectedIssues).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return ((IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue")).getId(it).toLowerCase().indexOf(lowerCasePrefix) != -1;
        }
      }).toListSequence();
    }

    Entity p = null;
    // A preferred project is set only when all selected issues share one project. It narrows
    // bare-number searches and puts that project's issues first in the text search.
    if (ctx.isSelectedIssuesFromSameProject()) {
      p = ((Entity)QueryOperations.getFirst(ctx.getSelectedProjects()));
    }
    final Set<Entity> selected = new HashSet<Entity>();
    selected.addAll(allSelectedIssues);

    Iterable<Entity> issuesById = getIssuesByIdSearch(lowerCasePrefix, p);
    if (selectedIssuesById.size() > 0) {
      // The matching selected issues are placed ahead of the id search results.
      issuesById = QueryOperations.concat(selectedIssuesById, issuesById);
    }

    // Results are passed through the permissions bean for the current user, and then every issue
    // in the selection is dropped, so an issue is never offered as a link to itself or to another
    // selected issue.
    Iterable<SuggestItem> resById = Sequence.fromIterable(((Permissions) ServiceLocator.getBean("permissions")).apply(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), issuesById)).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(selected.contains(it));
      }
    }).select(new ISelector<Entity, SuggestItem>() {
      public SuggestItem select(Entity it) {
        return getSuggestion(it, completionStart, completionEnd, lowerCasePrefix);
      }
    });
    return getTextSearchSuggests(lowerCasePrefix, p, tokens, startToken, endToken, completionStart, completionEnd, resById, selected);
  }

  /**
   * An empty prefix lists all issues, or only the preferred project's issues when there is one.
   * Otherwise the prefix parser below is used. Either way the result is sorted by "updated" with
   * the ascending flag false.
   */
  private static Iterable<Entity> getIssuesByIdSearch(final String prefix, Entity p) {
    Iterable<Entity> issuesById;
    if (prefix == null || prefix.length() == 0) {
      issuesById = (EntityOperations.equals(p, null) ? QueryOperations.queryGetAll("Issue") : AssociationSemantics.getToMany(p, "issues"));
    } else {
      issuesById = getIssuesByPrefixUnsecuredUnsorted(prefix, p);
    }
    return QueryOperations.query(issuesById, "Issue", new SortByProperty(null, "updated", false));
  }

  private static Iterable<Entity> getIssuesByPrefixUnsecuredUnsorted(final String prefix, Entity preferableProject) {
    Iterable<Entity> result = QueryOperations.empty("Issue");
    if (prefix == null) {
      return result;
    }
    // String.split drops trailing empty parts: "prj-" gives ["prj"], "prj-12" gives ["prj","12"],
    // and "-" gives an empty array, which returns no issues.
    final String[] prefixes = prefix.split("-");
    if (prefixes.length == 0) {
      return result;
    }
    if (prefixes.length == 1) {
      // One part: a positive number, such as "12", searches issue numbers. Anything else,
      // including "0", is taken as a project short name.
      long numericPrefix = parseNumberInProject(prefixes[0]);
      if (numericPrefix <= 0) {
        final Iterable<Entity> projects;
        // A trailing dash, as in "prj-", asks for the exact short name; without it, as in "pr",
        // any short name starting with the text matches.
        if (prefix.endsWith("-")) {
          projects = QueryOperations.query(null, "Project", new PropertyEqual("shortName", prefixes[0]));
        } else {
          projects = QueryOperations.query(null, "Project", new PropertyStartsWith("shortName", prefixes[0]));
        }
        result = issuesOfProjects(projects);
      } else {
        result = getIssuesByNumberPrefix(numericPrefix);
        if (!(EntityOperations.equals(preferableProject, null))) {
          // A bare number is limited to the preferred project when one is known.
          result = QueryOperations.intersect(result, issuesOfProjects(QueryOperations.singleton(preferableProject)));
        }
      }
      return result;
    }
    // Two or more parts: the first must equal a project short name and the second must parse to a
    // positive number. Parts after the second are ignored, and on any failure no issues are
    // returned.
    long numberInProject = parseNumberInProject(prefixes[1]);
    if (numberInProject <= 0) {
      return result;
    }
    final Iterable<Entity> projects = QueryOperations.query(null, "Project", new PropertyEqual("shortName", prefixes[0]));
    if (QueryOperations.isEmpty(projects)) {
      return result;
    }
    result = QueryOperations.intersect(getIssuesByNumberPrefix(numberInProject), issuesOfProjects(projects));
    return result;
  }

  private static Iterable<Entity> issuesOfProjects(Iterable<Entity> projects) {
    Iterable<Entity> result = QueryOperations.empty("Issue");
    for (Entity p : Sequence.fromIterable(projects)) {
      // Unions one project-link query per project, starting from an empty Issue set, so no
      // projects yields no issues.
      result = QueryOperations.union(result, QueryOperations.query(null, "Issue", new LinkEqual("project", p)));
    }
    return result;
  }

  private static Iterable<Entity> getIssuesByNumberPrefix(long n) {
    // Matches numbers whose decimal form starts with n. The exact value is matched first, then,
    // for each added digit, the range [n·10^k, n·10^k + 10^k). Example with n = 12 and 5000
    // issues: 12, then 120..129, then 1200..1299. 12000 is not below 5000, so the loop stops
    // there.
    Iterable<Entity> result = QueryOperations.query(null, "Issue", new PropertyEqual("numberInProject", n));
    // The total issue count across all projects bounds how many digits are added.
    long issueCount = QueryOperations.getSize(QueryOperations.queryGetAll("Issue"));
    long m = 1;
    while (true) {
      n *= 10;
      m *= 10;
      if (n < issueCount) {
        // The And of an open upper range and a range ending just below n + m gives the half-open
        // interval from n up to n + m.
        result = QueryOperations.union(result, QueryOperations.query(null, "Issue", new And(new PropertyRange("numberInProject", n, PrimitiveAssociationSemantics.positiveInfinity(Long.class)), new PropertyRange("numberInProject", PrimitiveAssociationSemantics.negativeInfinity(Long.class), PrimitiveAssociationSemantics.previousLess(n + m, Long.class)))));
      } else {
        break;
      }
    }
    return result;
  }

  private static long parseNumberInProject(String numStr) {
    try {
      return Long.parseLong(numStr);
    } catch (Exception e) {
      // Any parse failure gives -1, which callers treat like any non-positive value.
      return -1;
    }
  }

  protected static Iterable<SuggestItem> getTextSearchSuggests(String prefix, final Entity p, final List<Word> tokens, final int startToken, final int endToken, final int completionStart, final int completionEnd, Iterable<SuggestItem> resById, final Set<Entity> excepting) {
    // Prefixes shorter than three characters skip the full-text search and return only the id
    // results.
    if (prefix == null || prefix.length() <= 0 || prefix.length() < 3) {
      return resById;
    }
    String[] searchWords = Word.toStrings(tokens, startToken, endToken);
    // When the tokens are exactly "NAME", "-", positive integer, and NAME is an existing project
    // short name, the prefix is wrapped in double quotes before the text search.
    if ((searchWords.length == 3) && (searchWords[1].equals("-")) && (isNatualIInt(searchWords[2])) && !(EntityOperations.equals(QueryOperations.getFirst(QueryOperations.query(null, "Project", new PropertyEqual("shortName", searchWords[0]))), null))) {
      prefix = '"' + prefix + '"';
    }
    Iterable<Entity> issuesByTextSearch;
    if (EntityOperations.equals(p, null)) {
      // With no preferred project, one search over all issues is sorted by "updated". Otherwise
      // the preferred project's matches come first and all other matches follow, each group sorted
      // the same way.
      issuesByTextSearch = QueryOperations.query(search(null, prefix), "Issue", new SortByProperty(null, "updated", false));
    } else {
      Iterable<Entity> fromProject = search(QueryOperations.query(null, "Issue", new LinkEqual("project", p)), prefix);
      Iterable<Entity> nonProject = search(QueryOperations.query(null, "Issue", new UnaryNot(new LinkEqual("project", p))), prefix);
      issuesByTextSearch = QueryOperations.concat(QueryOperations.query(fromProject, "Issue", new SortByProperty(null, "updated", false)), QueryOperations.query(nonProject, "Issue", new SortByProperty(null, "updated", false)));
    }
    // The same permission filter and selection exclusion as the id results; the text results
    // follow the id results in the returned sequence.
    Iterable<SuggestItem> resByTextSuggest = Sequence.fromIterable(((Permissions) ServiceLocator.getBean("permissions")).apply(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), issuesByTextSearch)).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(excepting.contains(it));
      }
    }).select(new ISelector<Entity, SuggestItem>() {
      public SuggestItem select(Entity it) {
        return getTextSearchSuggestion(it, searchWords, completionStart, completionEnd);
      }
    });
    return Sequence.fromIterable(resById).concat(Sequence.fromIterable(resByTextSuggest));
  }

  private static Iterable<Entity> search(@Nullable Iterable<Entity> issues, String query) {
    // Matches issues whose summary or description field satisfies the text query. A null issues
    // argument searches all issues.
    return new TreeKeepingEntityIterable(issues, "Issue", new Or(new TextSearch(query, FieldValueUtil.getSummaryField()), new TextSearch(query, FieldValueUtil.getDescriptionField())), (QueryEngine) ServiceLocator.getBean("queryEngine"));
  }

  public static SuggestItem getSuggestion(Entity i, int completionStart, int completionEnd, String prefix) {
    int prefixLen = prefix.length();
    // The match span is found in the lowercased id, so the prefix must already be lowercase.
    // Example: "PRJ-123" with prefix "j-12" gives matchStart 2 and matchEnd 6. If the prefix does
    // not occur in the id, matchStart is -1.
    int matchStart = ((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).getId(i).toLowerCase().indexOf(prefix);
    int matchEnd = matchStart + prefixLen;
    // The description is the summary cut to its first 70 characters; commons-lang substring
    // returns null for a null summary.
    Suggestion s = new Suggestion(((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).getId(i), StringUtils.substring((String)PrimitiveAssociationSemantics.get(i, "summary", String.class, null), 0, 70), completionStart, completionEnd, matchStart, matchEnd, SuggestionType.CATEGORY_VALUE);
    // Resolved issues get the resolved CSS class so they can be styled apart in the list.
    if (((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).isResolved(i)) {
      s.setOptionCssClass(Suggestion.RESOLVED_ISSUE_CSS_CLASS);
    }
    return s;
  }

  public static SuggestItem getTextSearchSuggestion(Entity i, String[] searchWords, int completionStart, int completionEnd) {
    Suggestion s = new Suggestion(((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).getId(i), getTextSearchDescription(i, searchWords), completionStart, completionEnd, SuggestionType.CATEGORY_VALUE);
    if (((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).isResolved(i)) {
      s.setOptionCssClass(Suggestion.RESOLVED_ISSUE_CSS_CLASS);
    }
    return s;
  }

  public static String getTextSearchDescription(Entity i, String[] searchWords) {
    // Joins the highlighted summary and the highlighted description text with one space, both
    // built with the same search words and limits.
    return IssueFieldsDecorator.getHightlighed((String)PrimitiveAssociationSemantics.get(i, "summary", String.class, null), searchWords, 70, 15) + " " + IssueFieldsDecorator.getHightlighed(PrimitiveAssociationSemantics.getBlobAsString(i, "description"), searchWords, 70, 15);
  }

  private static boolean isNatualIInt(String s) {
    try {
      // Only integers above zero count, so "0", "-3" and non-numbers are all rejected.
      return Integer.parseInt(s) > 0;
    } catch (NumberFormatException e) {
      return false;
    }
  }
}

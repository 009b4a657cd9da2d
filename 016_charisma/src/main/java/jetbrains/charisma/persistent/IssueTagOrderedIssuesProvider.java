/*
 * Lists the issues linked to a tag, held as issueFolder. getIssues optionally sorts them by the
 * predefined "updated" field and optionally filters them through the user's permissions. getQuery
 * builds the matching search text for the tag.
 */
package jetbrains.charisma.persistent;

import jetbrains.charisma.smartui.parser.search.FieldSort;
import jetbrains.charisma.smartui.parser.search.SortProperty;
import jetbrains.charisma.smartui.parser.search.ParseResultUtil;
import jetbrains.charisma.smartui.parser.search.QueryBuilderProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.core.security.Permissions;

import org.jetbrains.annotations.NotNull;

public class IssueTagOrderedIssuesProvider extends OrderedIssuesProvider<Entity> {
  public IssueTagOrderedIssuesProvider(Entity tag) {
    super(tag);
  }

  @Override
  public Iterable<Entity> getIssues(@NotNull Entity user, IContext context, boolean checkIssueVisibility, boolean sort) {
    // The query covers all issues whose "tags" link includes this tag, before any visibility
    // check.
    Iterable<Entity> result = QueryOperations.<Entity>query(null, "Issue", new LinkEqual("tags", this.issueFolder));
    if (sort) {
      result = ((ParseResultUtil) ServiceLocator.getBean("parseResultUtil")).sort(result, Sequence.<SortProperty>singleton(new FieldSort((IField) ServiceLocator.getBean("predefinedFieldUpdated"), null)), context);
    }
    // Sorting happens before the permission filter; when checkIssueVisibility is false the user is
    // not consulted.
    return checkIssueVisibility ? ((Permissions) ServiceLocator.getBean("permissions")).apply(user, result) : result;
  }

  public String getQuery() {
    return ((QueryBuilderProvider) ServiceLocator.getBean("queryBuilderProvider")).createBuilder().appendTag(this.issueFolder).toQuery();
  }
}

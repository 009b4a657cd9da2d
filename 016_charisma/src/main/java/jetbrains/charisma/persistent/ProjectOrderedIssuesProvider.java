/*
 * Lists the issues of one project, using the provider's folder entity as the project. It queries
 * every Issue whose "project" link equals it, optionally sorts them by the field bean
 * "predefinedFieldUpdated", and optionally filters them through the permissions bean for the user.
 * getQuery builds the search-query text that selects the same project.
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

public class ProjectOrderedIssuesProvider extends OrderedIssuesProvider<Entity> {
  public ProjectOrderedIssuesProvider(Entity project) {
    super(project);
  }

  public Iterable<Entity> getIssues(@NotNull final Entity user, final IContext context, final boolean secure, final boolean sort) {
    Iterable<Entity> issues = QueryOperations.query(null, "Issue", new LinkEqual("project", issueFolder));
    if (sort) {
      ParseResultUtil parseResultUtil = (ParseResultUtil) ServiceLocator.getBean("parseResultUtil");
      // Sorting uses a single FieldSort key; the parse context is passed through to
      // ParseResultUtil.
      issues = parseResultUtil.sort(issues, Sequence.<SortProperty>singleton(new FieldSort((IField) ServiceLocator.getBean("predefinedFieldUpdated"), null)), context);
    }
    // With secure false, the issues are returned without any permission check.
    return secure ? ((Permissions) ServiceLocator.getBean("permissions")).apply(user, issues) : issues;
  }

  @Override
  public String getQuery() {
    return ((QueryBuilderProvider) ServiceLocator.getBean("queryBuilderProvider")).createBuilder().appendProject(issueFolder).toQuery();
  }
}

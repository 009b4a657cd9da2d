/*
 * Supplies the issues of a saved search by running the folder's stored query for a given user.
 * getQuery reads the query text through the SavedQuery persistent class for the folder entity
 * inherited from OrderedIssuesProvider. getIssues parses that text, builds a request for the user,
 * applies security and sorting, and returns the request's issues.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.smartui.parser.search.IParseResult;
import jetbrains.charisma.smartui.parser.search.ParseResultUtil;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.parser.search.RequestBuilderFactory;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.RequestBuilder;

import org.jetbrains.annotations.NotNull;

public class SavedQueryOrderedIssuesProvider extends OrderedIssuesProvider<Entity> {
  public SavedQueryOrderedIssuesProvider(Entity issueFolder) {
    super(issueFolder);
  }

  @Override
  public Iterable<Entity> getIssues(@NotNull Entity me, IContext context, boolean secure, boolean sort) {
    // A fresh Context is used when none is given, so both the parser and the request builder
    // always receive one.
    if (context == null) {
      context = new Context();
    }
    IParseResult parseResult = ((Parser) ServiceLocator.getBean("parser")).parse(null, getQuery(), context);
    RequestBuilder requestBuilder = ((RequestBuilderFactory) ServiceLocator.getBean("requestBuilderFactory")).newRequestBuilder(parseResult, context).me(me);
    // Security filtering applies only when a user is given and secure is requested.
    if (!EntityOperations.equals(me, null) && secure) {
      requestBuilder.secure();
    }
    // Explicit sorting is added only when it is requested and the parsed query cannot be sorted by
    // relevance for the current user and this folder.
    if (sort && !((ParseResultUtil) ServiceLocator.getBean("parseResultUtil")).canBeSortedByRelevance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), parseResult, issueFolder)) {
      requestBuilder.sort();
    }
    return requestBuilder.issues();
  }

  @Override
  public String getQuery() {
    return ((SavedQueryImpl) DnqUtils.getPersistentClassInstance(issueFolder, "SavedQuery")).getQuery(issueFolder);
  }
}

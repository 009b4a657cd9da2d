/*
 * Holds the state of one issue search: the folder, the query text, the user, the parse result
 * derived from them, and a cache of user objects for this search. parse rebuilds the Context and
 * the parse result, and getIssues turns that result into an issue query through a RequestBuilder,
 * secured and sorted as asked. The Context callback keeps numberOfOrdered in step with the count
 * the parser reports. create trims the query and replaces an unreadable or absent folder with a
 * hidden saved query.
 */
package jetbrains.charisma.smartui.filter;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.smartui.parser.search.CheckedOptions;
import jetbrains.charisma.smartui.parser.search.FieldSort;
import jetbrains.charisma.smartui.parser.search.IParseResult;
import jetbrains.charisma.smartui.parser.search.ParseResultUtil;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.parser.search.RequestBuilderFactory;
import jetbrains.charisma.smartui.parser.search.SortProperty;
import jetbrains.charisma.smartui.parser.searchRequest.ParseError;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.core.dataStructures.hash.HashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.IPrefixTrees;
import jetbrains.youtrack.api.parser.RequestBuilder;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.security.Operation;

import org.jetbrains.annotations.NotNull;

public class FilterData implements Serializable {
  private Entity folder;
  private String query;
  /**
   * Absolute value of the last count reported through the Context callback; set to 0 when the
   * folder is dropped or its order is reset.
   */
  private long numberOfOrdered;
  protected Entity user;
  private IParseResult parseResult;
  private CheckedOptions checkedOptions;
  private final Map<Object, Object> userObjects = new HashMap<Object, Object>();
  private Context context;

  public FilterData(Entity folder, String query, Entity user, int pageSize) {
    this.folder = folder;
    this.query = query;
    this.user = user;
    parse();
  }

  /**
   * A folder deleted since the last parse is forgotten, together with its order count, before the
   * query is parsed again.
   */
  public void refresh() {
    if (EntityOperations.isRemoved(folder)) {
      folder = null;
      numberOfOrdered = 0;
    }
    parse();
  }

  private void parse() {
    // The count callback is passed only when a folder is set; it stores the absolute value, so a
    // reported -3 becomes 3.
    context = new Context(EntityOperations.equals(folder, null) ? null : new _FunctionTypes._void_P1_E0<Integer>() {
      @Override
      public void invoke(Integer count) {
        numberOfOrdered = Math.abs(count);
      }
    });
    parseResult = ((Parser) ServiceLocator.getBean("parser")).parse(QueryOperations.<Entity>singleton(folder), query, context);
    checkedOptions = new CheckedOptions(parseResult);
  }

  public IParseResult getFilter() {
    return parseResult;
  }

  public Iterable<? extends ParseError> getParseErrors() {
    return parseResult.getParseErrors(context, user);
  }

  public Iterable<Entity> getPage(int from, int pageSize) {
    // The take count from + pageSize - from equals pageSize, so from 20 with pageSize 10 yields
    // items 20 to 29 of the secured, sorted query.
    return QueryOperations.take(QueryOperations.skip(getIssues(true, true), from), from + pageSize - from);
  }

  public Iterable<Entity> getIssues(boolean secured, boolean sorted) {
    // setFolder changes the folder without parsing again, so the parse is redone here when the
    // context's first folder no longer matches; notEqual treats two nulls as equal.
    if (notEqual(getFolder(), QueryOperations.getFirst(getContext().getContextFolders()))) {
      parse();
    }
    RequestBuilder builder = ((RequestBuilderFactory) ServiceLocator.getBean("requestBuilderFactory")).newRequestBuilder(parseResult, context).me(user);
    if (secured) {
      builder = builder.secure();
    }
    // When relevance sorting applies, the explicit sort is skipped even if it was asked for;
    // getSort likewise reports no sort properties in that case.
    if (sorted && canBeSortedByRelevance()) {
      sorted = false;
    }
    if (sorted) {
      builder = builder.sort();
    }
    Iterable<Entity> issues = builder.issues();
    return issues;
  }

  public CheckedOptions getCheckedOptions() {
    return checkedOptions;
  }

  public String setSort(Iterable<FieldSort> sortProperties) {
    return ((ParseResultUtil) ServiceLocator.getBean("parseResultUtil")).setSortProperties(parseResult, sortProperties, (IPrefixTrees) ServiceLocator.getBean("prefixTrees"));
  }

  public Iterable<SortProperty> getSort() {
    return (canBeSortedByRelevance() ? Sequence.fromIterable((Iterable<SortProperty>) Collections.<SortProperty>emptyList()) : ((ParseResultUtil) ServiceLocator.getBean("parseResultUtil")).getSortProperties(parseResult, folder));
  }

  /**
   * Creates the object the first time a key is asked for; a creator that returns null is stored as
   * null, so the next call runs the creator again.
   */
  public Object getUserObject(Object key, _FunctionTypes._return_P0_E0<? extends Object> userObjectCreator) {
    Object userObject = userObjects.get(key);
    if (userObject == null) {
      userObject = userObjectCreator.invoke();
      userObjects.put(key, userObject);
    }
    return userObject;
  }

  public void clearUserObjects() {
    userObjects.clear();
  }

  public void removeUserObject(Object key) {
    userObjects.remove(key);
  }

  public Entity getUser() {
    return user;
  }

  public Context getContext() {
    return context;
  }

  public Entity getFolder() {
    return folder;
  }

  public void setFolder(Entity watchFolder) {
    this.folder = watchFolder;
  }

  public long getNumberOfOrderedIssues() {
    return numberOfOrdered;
  }

  public boolean canBeSortedByRelevance() {
    return ((ParseResultUtil) ServiceLocator.getBean("parseResultUtil")).canBeSortedByRelevance(user, parseResult, folder);
  }

  public boolean canSwitchToSortingByRelevance() {
    return ((ParseResultUtil) ServiceLocator.getBean("parseResultUtil")).canBeSortedByRelevance(parseResult, folder);
  }

  public boolean hasLooksLikeSearch() {
    return !QueryOperations.isEmpty(parseResult.getLooksLikeSearch((IField) ServiceLocator.getBean("predefinedFieldSimilarTo")));
  }

  /**
   * Acts only on a set folder that the current user, not the stored user, may update. A hidden
   * special folder is deleted, and refresh then finds it removed and clears both folder and count;
   * any other folder is kept and has its order reset.
   */
  public void resetOrder() {
    if (!(EntityOperations.equals(folder, null))) {
      if (((IssueFolderImpl) DnqUtils.getPersistentClassInstance(folder, "IssueFolder")).isFolderAccessible(Operation.UPDATE, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), folder)) {
        if (SpecialFolders.isHidden(folder)) {
          EntityOperations.remove(folder);
          refresh();
        } else {
          numberOfOrdered = 0;
          ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(folder, "IssueFolder")).resetOrder(folder);
        }
      }
    }
  }

  @NotNull
  public static FilterData create(String query, Entity folder, Entity owner, int resultsPerPage) {
    query = (query == null ? null : query.trim());
    // drop a folder the current user cannot read
    if (!(EntityOperations.equals(folder, null)) && !(((IssueFolderImpl) DnqUtils.getPersistentClassInstance(folder, "IssueFolder")).isFolderAccessible(Operation.READ, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), folder))) {
      folder = null;
    }
    if (EntityOperations.equals(folder, null)) {
      folder = SavedQueryImpl.findHidden(query, false);
    }
    return new FilterData(folder, query, owner, resultsPerPage);
  }

  /**
   * Null-safe inequality: two nulls count as equal, null against an entity counts as unequal, and
   * in other cases equals decides.
   */
  private static boolean notEqual(Object first, Object second) {
    return (first != null ? !first.equals(second) : first != second);
  }
}

/*
 * Static helpers that turn issue folders (projects, tags and saved queries) into sidebar lists,
 * search query strings, identifiers, URLs and display names. getIssueFolders merges folders from
 * the project, tag and saved-query sidebar settings. getFullQuery folds a QueryBuilder over
 * projects and then combines the result with the user's query through andQuery. Most other helpers
 * branch on whether the entity is null, a Project or a WatchFolder subtype. Service beans are
 * looked up from ServiceLocator on every call, so the class holds no state of its own.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;

import jetbrains.charisma.smartui.parser.search.LiteralUtils;
import jetbrains.charisma.smartui.parser.search.QueryBuilder;
import jetbrains.charisma.smartui.parser.search.QueryBuilderProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ILeftCombinator;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

import org.jetbrains.annotations.Nullable;

import webr.framework.url.UrlUtil;

public class SpecialFolders {

  public static Iterable<Entity> getIssueFolders(Entity user) {
    Folders projects = new ProjectsSidebarSettings(user).getFolders();

    // Union order is pinned projects, pinned tags, pinned saved queries that are not hidden, then
    // unpinned projects. Hidden saved queries are filtered out before they join the union.
    return QueryOperations.union(
      QueryOperations.union(
        QueryOperations.union(
          projects.getPinned(),
          new TagsSidebarSettings(user).getFolders().getPinned()
        ),
        ListSequence.fromList(new SavedQuerySidebarSettings(user, true).getFolders().getPinned()).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return !SpecialFolders.isHidden(it);
          }
        })
      ),
      projects.getUnpinned()
    );
  }

  public static String getReferringQuery(Entity folder) {
    // A null folder yields an empty string, so callers can prepend the result without a check. A
    // real folder's query ends with a space so more query text can follow directly.
    if (EntityOperations.equals(folder, null)) return "";
    QueryBuilder queryBuilder = ((QueryBuilderProvider) ServiceLocator.getBean("queryBuilderProvider")).createBuilder();
    return queryBuilder.appendIssueFolder(folder).toQuery() + " ";
  }

  public static String getFqFolderId(Entity folder) {
    if (EntityOperations.equals(folder, null)) return null;
    // Projects are identified by their short name alone. Saved queries and tags get a "$s$-" or
    // "$t$-" prefix before getFolderId, and any other type yields null. For example, a tag named
    // bug with local id 7 gives "$t$-bug-7".
    if (DnqUtils._instanceOf(folder, "Project")) {
      return PrimitiveAssociationSemantics.get(DnqUtils.cast(folder, "Project"), "shortName", String.class, (String) null);
    }
    Entity wF = DnqUtils.as(folder, "WatchFolder");
    if (DnqUtils._instanceOf(folder, "SavedQuery")) {
      return "$s$-" + getFolderId(wF);
    } else if (DnqUtils._instanceOf(folder, "IssueTag")) {
      return "$t$-" + getFolderId(wF);
    }
    return null;
  }

  public static boolean hasCustomOrder(Entity folder) {
    // The removed check runs before the blob read, so a deleted folder counts as having no custom
    // order.
    return !(EntityOperations.equals(folder, null)) && !(EntityOperations.isRemoved(folder)) && PrimitiveAssociationSemantics.getBlob(folder, "customOrder") != null;
  }

  public static String getFolderId(Entity wF) {
    if (EntityOperations.equals(wF, null)) {
      return "";
    }
    // The local id is appended after the name, so two folders with the same name still get
    // distinct ids.
    return PrimitiveAssociationSemantics.get(wF, "name", String.class, IssueFolderImpl.getNullName()) + "-" + wF.getId().getLocalId();
  }

  public static String getUrl(Entity issueFolder, String rawQuery) {
    return getUrl(issueFolder, rawQuery, null);
  }

  public static String getUrl(Entity issueFolder, String rawQuery, Integer page) {
    // With no folder, the Issues page URL is built from the raw query and page directly. Otherwise
    // the folder's persistent class builds it.
    if (EntityOperations.equals(issueFolder, null)) {
      QueryParameter param = new QueryParameter("q", rawQuery, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"));
      QueryParameter gotoPageParam = new QueryParameter("p", page, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"));
      return UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter[]{param, gotoPageParam});
    }
    return ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(issueFolder, "IssueFolder")).getUrlUnsafe(rawQuery, page, issueFolder);
  }

  public static String getDisplayName(Entity folder, final String nullValue) {
    // The Project test runs before the null check, and projects get a localized message built from
    // their name and short name. Null folders and hidden saved queries fall back to nullValue.
    if (DnqUtils._instanceOf(folder, "Project")) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SpecialFolders.{0}_{1}", new Object[]{
        PrimitiveAssociationSemantics.get(folder, "name", String.class, IssueFolderImpl.getNullName()),
        PrimitiveAssociationSemantics.get(DnqUtils.cast(folder, "Project"), "shortName", String.class, (String) null),
      });
    }
    Entity wF = DnqUtils.as(folder, "WatchFolder");
    if (EntityOperations.equals(folder, null) || isHidden(wF)) {
      return nullValue;
    }
    return PrimitiveAssociationSemantics.get(folder, "name", String.class, IssueFolderImpl.getNullName());
  }

  public static String getPageTitle(Entity folder, String title, String appName) {
    // Null or empty parts are dropped before joining with the localized separator. A null folder
    // (display name "") therefore leaves only the title and app name.
    return IterableUtils.join(ListSequence.fromList(ListSequence.fromListAndArray(new ArrayList<String>(), title, SpecialFolders.getDisplayName(folder, ""), appName)).where(new IWhereFilter<String>() {
      public boolean accept(String it) {
        return it != null && it.length() > 0;
      }
    }), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SpecialFolders._|", new Object[]{}));
  }

  public static boolean isHidden(Entity folder) {
    // True only for a non-null SavedQuery whose hidden property is set. Tags and projects are
    // never hidden.
    return !(EntityOperations.equals(folder, null)) && DnqUtils._instanceOf(folder, "SavedQuery") && PrimitiveAssociationSemantics.get(DnqUtils.cast(folder, "SavedQuery"), "hidden", Boolean.class, (Boolean) null);
  }

  public static String getUrl(Iterable<Entity> projects, String query) {
    // This targets the same Issues template as the folderless getUrl, but the query is first
    // restricted to the given projects.
    QueryParameter param = new QueryParameter("q", getFullQuery(projects, query), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"));
    QueryParameter gotoPageParam = new QueryParameter("p", null, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"));
    return UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter[]{param, gotoPageParam});
  }

  public static String getFullQuery(Iterable<Entity> projects, @Nullable String query) {
    // Null or empty projects return the query unchanged, which may itself be null.
    if (projects == null || QueryOperations.isEmpty(projects)) {
      return query;
    }
    QueryBuilder builder = ((QueryBuilderProvider) ServiceLocator.getBean("queryBuilderProvider")).createBuilder();
    // The fold starts from a fresh builder and appends each project in iteration order.
    QueryBuilder finalBuilder = Sequence.fromIterable(projects).foldLeft(builder, new ILeftCombinator<Entity, QueryBuilder>() {
      public QueryBuilder combine(QueryBuilder s, Entity it) {
        return s.appendProject(it);
      }
    });
    String projectsQuery = finalBuilder.toQuery();
    return andQuery(projectsQuery, query);
  }

  public static String andQuery(String query, String secondQuery) {
    // If either side is null or empty, the other side is returned unchanged. Otherwise both sides
    // are wrapped by getInParentheses and joined with the AND literal. For example, a and b become
    // parenthesized a, AND, parenthesized b.
    if (query == null || query == null || query.length() == 0) {
      return secondQuery;
    }
    if (secondQuery == null || secondQuery == null || secondQuery.length() == 0) {
      return query;
    }
    return LiteralUtils.getInParentheses(query) + " " + LiteralUtils.getAnd() + " " + LiteralUtils.getInParentheses(secondQuery);
  }

  public static String getDisplayName(Iterable<Entity> projects, final String nullValue) {
    // Each project is named through the single-folder getDisplayName, so a hidden or unnamed entry
    // shows as nullValue. The names are joined with ", ".
    if (projects == null || QueryOperations.isEmpty(projects)) {
      return nullValue;
    }
    return IterableUtils.join(Sequence.fromIterable(projects).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return SpecialFolders.getDisplayName(it, nullValue);
      }
    }), ", ");
  }

  public static Iterable<Entity> getProjects(Iterable<Entity> folders) {
    // Each folder's query projects are flattened into one sequence, then duplicates are removed.
    return QueryOperations.distinct(Sequence.fromIterable(folders).translate(new ITranslator2<Entity, Entity>() {
      public Iterable<Entity> translate(Entity it) {
        return ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(it, "IssueFolder")).getQueryProjects(it);
      }
    }));
  }

}

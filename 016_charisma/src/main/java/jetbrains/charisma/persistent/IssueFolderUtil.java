/*
 * Resolves fully qualified folder ids to folder entities and picks issue providers and context
 * folders from them. An id that, after lowercasing, starts with "$t$-" names a tag, one starting
 * with "$s$-" names a saved query, and any other id is taken as a project name. findById parses
 * that prefix scheme and findByIds unions its results. getOrderedIssuesProvider applies the same
 * prefix test to a folder's own id. getContextFolder reads the current user from the "currentUser"
 * bean when it needs one.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.ProjectImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.apache.commons.lang.StringUtils;

public class IssueFolderUtil {
  /**
   * Used only to report ids whose lookup throws inside findByIds.
   */
  protected static Log log = LogFactory.getLog(IssueFolderUtil.class);

  @NotNull
  public static Iterable<Entity> findByIds(Iterable<String> ids) {
    // The wrapper lets the anonymous visitor reassign the result; starting from an empty
    // IssueFolder query means null ids, or ids that all fail, return an empty sequence rather than
    // null.
    final Wrappers._T<Iterable<Entity>> result = new Wrappers._T<Iterable<Entity>>(QueryOperations.<Entity>empty("IssueFolder"));
    if (ids != null) {
      Sequence.<String>fromIterable(ids).visitAll(new IVisitor<String>() {
        public void visit(String it) {
          // Each id is resolved on its own, and a throwing lookup is logged and skipped so one bad
          // id does not abort the rest.
          try {
            Entity folder = IssueFolderUtil.findById(it);
            if (!(EntityOperations.equals(folder, null))) {
              // Ids that resolve to null add nothing to the union.
              result.value = QueryOperations.<Entity>union(result.value, QueryOperations.singleton(folder));
            }
          } catch (Throwable e) {
            if (log.isErrorEnabled()) {
              log.error("Cannot find issue folder by id " + it, e);
            }
          }
        }
      });
    }
    return result.value;
  }

  @Nullable
  public static Entity findById(@Nullable String fqFolderId) {
    // Null or empty ids return null before the current-user service is touched.
    if (fqFolderId == null || fqFolderId.length() == 0) {
      return null;
    }
    // The whole id is lowercased, so "$T$-Bug" matches the tag prefix and the tag id passed on is
    // "bug"; project names are looked up in lowercase too.
    fqFolderId = fqFolderId.toLowerCase();
    if (isTag(fqFolderId)) {
      // The prefix is skipped together with its hyphen: for "$t$-bug" the substring starts at
      // index 4, giving "bug".
      return WatchFolderImpl.fromId("IssueTag", StringUtils.substring(fqFolderId, TAG_PREFIX.length() + 1));
    } else if (isSavedQuery(fqFolderId)) {
      return WatchFolderImpl.fromId("SavedQuery", StringUtils.substring(fqFolderId, SAVED_QUERY_PREFIX.length() + 1));
    } else {
      // Ids without a known prefix are looked up as a project among those readable by the current
      // user, so an unknown or unreadable name yields null.
      return ProjectImpl.findReadableProject(fqFolderId, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
    }
  }

  private static boolean isSavedQuery(String fqFolderId) {
    // The hyphen must follow the prefix directly, so "$s$x" does not count as a saved query.
    return fqFolderId.startsWith(SAVED_QUERY_PREFIX + '-');
  }

  private static boolean isTag(String fqFolderId) {
    return fqFolderId.startsWith(TAG_PREFIX + '-');
  }

  @Nullable
  public static OrderedIssuesProvider getOrderedIssuesProvider(Entity folder) {
    // The folder is cast to the entity type its own id prefix names.
    String fqFolderId = SpecialFolders.getFqFolderId(folder);
    if (fqFolderId == null || fqFolderId.length() == 0) {
      return null;
    }
    fqFolderId = fqFolderId.toLowerCase();
    if (isTag(fqFolderId)) {
      return new IssueTagOrderedIssuesProvider(DnqUtils.<Entity>cast(folder, "IssueTag"));
    } else if (isSavedQuery(fqFolderId)) {
      return new SavedQueryOrderedIssuesProvider(DnqUtils.<Entity>cast(folder, "SavedQuery"));
    } else {
      return new ProjectOrderedIssuesProvider(DnqUtils.<Entity>cast(folder, "Project"));
    }
  }

  /**
   * Precedence: a non-null current folder wins, then a readable project with the given name, then
   * null for a non-empty query, and only then the user's filter folder.
   */
  public static Entity getContextFolder(Entity currentCtxFolder, String projectName, String query) {
    if (!(EntityOperations.equals(currentCtxFolder, null))) {
      return currentCtxFolder;
    }

    Entity project = null;

    // The project is assigned inside the condition and looked up only for a non-empty name; an
    // unknown or unreadable name falls through to the query check.
    if (projectName != null && projectName.length() > 0 && !(EntityOperations.equals(project = ProjectImpl.findReadableProject(projectName, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()), null))) {
      return project;
    }

    // a non-empty query without a readable project gets no context folder
    if (query != null && query.length() > 0) {
      return null;
    }

    // otherwise fall back to the current user's filter folder
    return AssociationSemantics.getToOne(AssociationSemantics.getToOne(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "profile"), "filterFolder");
  }

  /**
   * Ids are lowercased before comparison, so these prefixes must stay lowercase to match anything.
   */
  private static final String SAVED_QUERY_PREFIX = "$s$";
  private static final String TAG_PREFIX = "$t$";
}

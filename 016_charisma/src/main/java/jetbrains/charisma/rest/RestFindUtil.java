/*
 * Resolves request parameters to entities: a project by short name, a user group by name, and a
 * saved search by name for the current user. The project and group lookups treat a null or empty
 * name as absent and return null. A given name that matches nothing is passed to
 * ResponseUtil.assertExist together with the parameter name.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.charisma.smartadmin.rest.ResponseUtil;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.core.security.Permission;

public class RestFindUtil {
  public static final String projectShortName = "projectShortName";
  public static final String visibleForGroup = "visibleForGroup";
  public static final String updatableByGroup = "updatableByGroup";

  private RestFindUtil() {
  }

  public static Entity getProject(String parameterName, String shortName) {
    Entity project = null;
    if (shortName != null && shortName.length() > 0) {
      project = ProjectImpl.findProject(shortName);
      ResponseUtil.assertExist(parameterName, project, shortName, true);
    }
    return project;
  }

  public static Entity getGroup(String parameterName, String name) {
    Entity group = null;
    if (name != null && name.length() > 0) {
      // The SHARE_WATCH_FOLDER permission is checked only when a group name is supplied, and
      // before the group lookup runs.
      HasPermissionSecurityConstraint.check(Permission.SHARE_WATCH_FOLDER, null);
      group = UserGroupImpl.findUserGroup(name);
      ResponseUtil.assertExist(parameterName, group, name, true);
    }
    return group;
  }

  /**
   * The user's own saved queries are searched first, so an own query named X wins over a shared
   * one named X. If none matches, it searches all other SavedQuery entities, narrowed to those
   * whose sharing is visible to the current user. It throws RESTNotFoundException when neither
   * search matches.
   */
  public static Entity findQuery(String name) {
    Iterable<Entity> own = ((UserProfileService) ServiceLocator.getBean("userProfileService")).getSearchRequest(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()).getSavedQueries();
    Entity q = QueryOperations.getFirst(QueryOperations.query(own, "SavedQuery", new PropertyEqual("name", name)));
    if (!(EntityOperations.equals(q, null))) {
      return q;
    }

    Iterable<Entity> notOwn = QueryOperations.exclude(QueryOperations.queryGetAll("SavedQuery"), own);
    notOwn = WatchFolderImpl.whereSharedIsVisible(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), notOwn);
    Entity savedQuery = QueryOperations.getFirst(QueryOperations.query(notOwn, "SavedQuery", new PropertyEqual("name", name)));

    if (EntityOperations.equals(savedQuery, null)) {
      throw new RESTNotFoundException("Saved search [" + name + "] not found.");
    }
    return savedQuery;
  }
}

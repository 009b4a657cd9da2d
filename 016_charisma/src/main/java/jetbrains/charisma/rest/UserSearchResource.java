/*
 * Serves the current user's saved searches over REST at user/search: it lists, reads, creates,
 * updates and deletes them. Every handler first requires a logged-in user, and the create, update
 * and delete handlers also check the matching watch-folder permission. All lookups go through
 * getQueries, which limits them to the current user's saved queries whose hidden property is not
 * true. assertNotExists uses the same scope to reject a duplicate name on create and on rename.
 * Responses come from ResponseUtil, with a location built by getUrl as user/search/{name}.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.charisma.smartadmin.rest.ResponseUtil;
import jetbrains.charisma.smartui.persistent.UserSearchRequest;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.provider.exception.BadRequestException;
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTAlreadyExistsException;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.security.Permission;

import webr.framework.url.UrlUtil;

@Path("/user/search")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@Transactional
public class UserSearchResource implements Resource {

  /** 
   * Path: user/search 
   */
  @GET
  public List<SavedSearch> get() {
    IsLoggedInSecurityConstraint.check();
    // Orders the visible saved queries by their name property, then wraps each entity as a
    // SavedSearch and collects them into a new list.
    return ListSequence.fromListWithValues(new ArrayList<SavedSearch>(), Sequence.fromIterable(QueryOperations.query(getQueries(), "SavedQuery", new SortByProperty(null, "name", true))).select(new ISelector<Entity, SavedSearch>() {
      public SavedSearch select(Entity s) {
        return new SavedSearch(s);
      }
    }));
  }

  /** 
   * Path: user/search/{savedQuery} 
   */
  @GET
  @Path("/{savedQuery}")
  public SavedSearch get_SavedQuery(
    @PathParam("savedQuery") @Transformer("searchName") Entity savedQuery
  ) {
    IsLoggedInSecurityConstraint.check();
    return new SavedSearch(savedQuery);
  }

  /** 
   * Path: user/search/{savedQuery} 
   */
  @PUT
  @Path("/{savedQuery}")
  public Response put_SavedQuery(
    @PathParam("savedQuery") String savedQuery,
    @QueryParam("projectShortName") String projectShortName,
    @QueryParam("visibleForGroup") String visibleForGroup,
    @QueryParam("updatableByGroup") String updatableByGroup,
    @QueryParam("q") String q
  ) {
    IsLoggedInSecurityConstraint.check();
    // The permission is checked with a null second argument, so no project is passed to the check.
    HasPermissionSecurityConstraint.check(Permission.CREATE_WATCH_FOLDER, null);
    // The duplicate-name check runs before q is validated, so a clashing name is reported as
    // already existing even when q is empty.
    assertNotExists(savedQuery);
    ResponseUtil.isRequired("q", q, "Search request is empty.");
    UserSearchRequest request = ((UserProfileService)ServiceLocator.getBean("userProfileService")).getSearchRequest(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get());
    Entity project = RestFindUtil.getProject("projectShortName", projectShortName);
    // When the project lookup gives a non-null entity, the project short name is prefixed to the
    // query. For example, projectShortName "ABC" and q "#Unresolved" are stored as "project: ABC
    // #Unresolved". Otherwise q is stored unchanged.
    Entity saved = request.save(savedQuery, (!(EntityOperations.equals(project, null)) ? "project: " + projectShortName + " " : "") + q);
    ((WatchFolderImpl)DnqUtils.getPersistentClassInstance(saved, "WatchFolder")).setShareGroup(RestFindUtil.getGroup("visibleForGroup", visibleForGroup), saved);
    ((WatchFolderImpl)DnqUtils.getPersistentClassInstance(saved, "WatchFolder")).setUpdateShareGroup(RestFindUtil.getGroup("updatableByGroup", updatableByGroup), saved);
    return ResponseUtil.created(getUrl(savedQuery));
  }

  /** 
   * Path: user/search/{savedQuery} 
   */
  @POST
  @Path("/{savedQuery}")
  public Response post_SavedQuery(
    @PathParam("savedQuery") @Transformer("searchName") Entity savedQuery,
    @QueryParam("newName") String newName,
    @QueryParam("visibleForGroup") String visibleForGroup,
    @QueryParam("updatableByGroup") String updatableByGroup,
    @QueryParam("q") String q
  ) {
    IsLoggedInSecurityConstraint.check();
    HasPermissionSecurityConstraint.check(Permission.UPDATE_WATCH_FOLDER, null);
    // A null q means the query text stays as it is, while an empty string is rejected. For
    // example, q="" throws BadRequestException and a missing q skips to the rename step.
    if (q != null && !((q != null && q.length() > 0))) {
      throw new BadRequestException("Search request is empty.");
    }
    // Updating the query also stamps it with the current time in milliseconds.
    if (q != null) {
      ((SavedQueryImpl)DnqUtils.getPersistentClassInstance(savedQuery, "SavedQuery")).setQuery(q, System.currentTimeMillis(), savedQuery);
    }
    // The old name is read before any rename so it can be passed to the response together with
    // newName.
    String oldName = PrimitiveAssociationSemantics.get(savedQuery, "name", String.class, IssueFolderImpl.getNullName());
    // A rename happens only for a non-empty newName that differs from the current name. Resending
    // the same name therefore skips assertNotExists, which would otherwise find this query itself
    // and throw.
    if (newName != null && newName.length() > 0 && notEquals(newName, oldName)) {
      assertNotExists(newName);
      PrimitiveAssociationSemantics.set(savedQuery, "name", newName, String.class);
    }
    // A null group parameter leaves that sharing setting unchanged, and the same holds for
    // updatableByGroup below.
    if (visibleForGroup != null) {
      ((WatchFolderImpl)DnqUtils.getPersistentClassInstance(savedQuery, "WatchFolder")).setShareGroup(RestFindUtil.getGroup("visibleForGroup", visibleForGroup), savedQuery);
    }
    if (updatableByGroup != null) {
      ((WatchFolderImpl)DnqUtils.getPersistentClassInstance(savedQuery, "WatchFolder")).setUpdateShareGroup(RestFindUtil.getGroup("updatableByGroup", updatableByGroup), savedQuery);
    }
    // The name is read again here so that the returned URL reflects any rename made above.
    return ResponseUtil.updated(getUrl(PrimitiveAssociationSemantics.get(savedQuery, "name", String.class, IssueFolderImpl.getNullName())), oldName, newName);
  }

  /** 
   * Path: user/search/{savedQuery} 
   */
  @DELETE
  @Path("/{savedQuery}")
  public Response delete_SavedQuery(
    @PathParam("savedQuery") @Transformer("searchName") Entity savedQuery
  ) {
    IsLoggedInSecurityConstraint.check();
    HasPermissionSecurityConstraint.check(Permission.DELETE_WATCH_FOLDER, null);
    // Removing the entity and building the response are both left to ResponseUtil.deleted.
    return ResponseUtil.deleted(savedQuery);
  }

  private Iterable<Entity> getQueries() {
    // Because hidden saved queries are filtered out here, they are neither listed nor counted when
    // assertNotExists looks for name clashes.
    return QueryOperations.query(((UserProfileService)ServiceLocator.getBean("userProfileService")).getSearchRequest(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get()).getSavedQueries(), "SavedQuery", new UnaryNot(new PropertyEqual("hidden", true)));
  }

  private void assertNotExists(String name) {
    // Matches on the exact name among the visible saved queries only.
    final Iterable<Entity> existing = QueryOperations.query(getQueries(), "SavedQuery", new PropertyEqual("name", name));
    if (!(QueryOperations.isEmpty(existing))) {
      throw new RESTAlreadyExistsException("Search request", name);
    }
  }

  private UrlUtil.Url getUrl(String name) {
    // For example, the name "Mine" gives the REST path user/search/Mine with no query parameters.
    return UrlUtil.getRestPathUri("user", "search").addPathElements(name).addQueryParameters();
  }

  private static boolean notEquals(Object obj1, Object obj2) {
    // This is a null-safe inequality: two nulls count as equal, and a null compared with any
    // non-null value counts as unequal.
    return (obj1 != null ? !(obj1.equals(obj2)) : obj1 != obj2);
  }

}

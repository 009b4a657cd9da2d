/*
 * Manages the current user's issue tags over REST under /user/tag: listing, reading, creating,
 * updating and deleting them. Each method requires a logged-in caller, and write methods also
 * check the watch folder permission for their action. A tag entity is handled both as a
 * WatchFolder, for its read and update share groups, and as an IssueTag, whose owner is used to
 * find the watch rule holding the untag-on-resolve flag. Names are kept unique per user by
 * assertNotExist, and created or updated tags are answered with URLs from getUrl.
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
import jetbrains.charisma.smartadmin.rest.ResponseUtil;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTAlreadyExistsException;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.watchFolder.RuleType;
import jetbrains.youtrack.core.watchFolder.WatchRuleImpl;

import webr.framework.url.UrlUtil;

@Path("/user/tag")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@Transactional
public class UserTagResource implements Resource {

  /** 
   * Path: user/tag 
   */
  @GET
  public List<Tag> get() {
    IsLoggedInSecurityConstraint.check();
    // Each tag returned by IssueTagImpl.getTags for the current user is wrapped in a Tag bean.
    return ListSequence.fromListWithValues(new ArrayList<Tag>(), Sequence.fromIterable(IssueTagImpl.getTags(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get())).select(new ISelector<Entity, Tag>() {
      public Tag select(Entity t) {
        return new Tag(t);
      }
    }));
  }

  /** 
   * Path: user/tag/{tag} 
   */
  @GET
  @Path("/{tag}")
  public Tag get_Tag(
    @PathParam("tag") @Transformer("tagName") Entity tag
  ) {
    IsLoggedInSecurityConstraint.check();
    return new Tag(tag);
  }

  /** 
   * Path: user/tag/{tagName} 
   */
  @PUT
  @Path("/{tagName}")
  public Response put_TagName(
    @PathParam("tagName") String tagName,
    @QueryParam("visibleForGroup") String visibleForGroup,
    @QueryParam("updatableByGroup") String updatableByGroup,
    @QueryParam("untagOnResolve") boolean untagOnResolve
  ) {
    IsLoggedInSecurityConstraint.check();
    HasPermissionSecurityConstraint.check(Permission.CREATE_WATCH_FOLDER, null);
    // The duplicate check uses the same lookup as the call below, but with false as its last
    // argument.
    assertNotExist(tagName);
    // With true as the last argument the lookup returns the tag that the following steps
    // configure: the share groups are set on it, then the untag-on-resolve flag is written to the
    // watch rule found for the tag's owner. Because untagOnResolve is a primitive boolean here, an
    // absent parameter is stored as false.
    Entity tag = IssueTagImpl.getTag(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get(), tagName, true);
    ((WatchFolderImpl)DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).setShareGroup(RestFindUtil.getGroup("visibleForGroup", visibleForGroup), tag);
    ((WatchFolderImpl)DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).setUpdateShareGroup(RestFindUtil.getGroup("updatableByGroup", updatableByGroup), tag);
    ((WatchRuleImpl)(Object)DnqUtils.getPersistentClassInstance(((WatchFolderImpl)DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).getWatchRule(((IssueTagImpl)DnqUtils.getPersistentClassInstance(tag, "IssueTag")).getOwner(tag), tag), "WatchRule")).set(RuleType.UNTAG_ON_RESOLVE, untagOnResolve, ((WatchFolderImpl)DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).getWatchRule(((IssueTagImpl)DnqUtils.getPersistentClassInstance(tag, "IssueTag")).getOwner(tag), tag));
    return ResponseUtil.created(getUrl(tagName));
  }

  /** 
   * Path: user/tag/{tag} 
   */
  @POST
  @Path("/{tag}")
  public Response post_Tag(
    @PathParam("tag") @Transformer("tagName") Entity tag,
    @QueryParam("newName") String newName,
    @QueryParam("visibleForGroup") String visibleForGroup,
    @QueryParam("updatableByGroup") String updatableByGroup,
    @QueryParam("untagOnResolve") Boolean untagOnResolve
  ) {
    IsLoggedInSecurityConstraint.check();
    HasPermissionSecurityConstraint.check(Permission.UPDATE_WATCH_FOLDER, null);
    // Captured before any rename so the response can report the old name.
    String oldName = PrimitiveAssociationSemantics.get(tag, "name", String.class, IssueFolderImpl.getNullName());
    // A rename needs a non-empty name that differs from the current one and is not already used by
    // another tag of the current user.
    if (newName != null && newName.length() > 0 && notEquals(newName, oldName)) {
      assertNotExist(newName);
      PrimitiveAssociationSemantics.set(tag, "name", newName, String.class);
    }
    // Each sharing setting changes only when its parameter is present.
    if (visibleForGroup != null) {
      ((WatchFolderImpl)DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).setShareGroup(RestFindUtil.getGroup("visibleForGroup", visibleForGroup), tag);
    }
    if (updatableByGroup != null) {
      ((WatchFolderImpl)DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).setUpdateShareGroup(RestFindUtil.getGroup("updatableByGroup", updatableByGroup), tag);
    }
    // untagOnResolve is a Boolean here, unlike in put_TagName, so omitting it leaves the stored
    // flag unchanged.
    if (untagOnResolve != null) {
      ((WatchRuleImpl)(Object)DnqUtils.getPersistentClassInstance(((WatchFolderImpl)DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).getWatchRule(((IssueTagImpl)DnqUtils.getPersistentClassInstance(tag, "IssueTag")).getOwner(tag), tag), "WatchRule")).set(RuleType.UNTAG_ON_RESOLVE, untagOnResolve, ((WatchFolderImpl)DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).getWatchRule(((IssueTagImpl)DnqUtils.getPersistentClassInstance(tag, "IssueTag")).getOwner(tag), tag));
    }
    // The URL uses the name read after a possible rename.
    return ResponseUtil.updated(getUrl(PrimitiveAssociationSemantics.get(tag, "name", String.class, IssueFolderImpl.getNullName())), oldName, newName);
  }

  /** 
   * Path: user/tag/{tag} 
   */
  @DELETE
  @Path("/{tag}")
  public Response delete_Tag(
    @PathParam("tag") @Transformer("tagName") Entity tag
  ) {
    IsLoggedInSecurityConstraint.check();
    HasPermissionSecurityConstraint.check(Permission.DELETE_WATCH_FOLDER, null);
    // Removal is delegated to ResponseUtil.deleted with the resolved tag entity.
    return ResponseUtil.deleted(tag);
  }

  // Splits a comma-separated list of project short names, skips empty pieces and drops names that
  // resolve to no project; for "A,,B" only "A" and "B" are looked up. Null or empty input returns
  // null rather than an empty sequence.
  private Iterable<Entity> parseProjects(String projects) {
    if (projects != null && projects.length() != 0) {
      String[] names = projects.split(",");
      return Sequence.fromIterable(Sequence.fromArray(names)).where(new IWhereFilter<String>() {
        public boolean accept(String n) {
          return n != null && n.length() > 0;
        }
      }).select(new ISelector<String, Entity>() {
        public Entity select(String n) {
          return ProjectImpl.findProject(n);
        }
      }).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity p) {
          return !(EntityOperations.equals(p, null));
        }
      });
    }
    return null;
  }

  private void assertNotExist(String tagName) {
    // Looks the name up among the current user's tags, passing false where put_TagName passes
    // true, and throws when a tag is found.
    final Entity tag = IssueTagImpl.getTag(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get(), tagName, false);
    if (!(EntityOperations.equals(tag, null))) {
      throw new RESTAlreadyExistsException("Tag", tagName);
    }
  }

  private UrlUtil.Url getUrl(String name) {
    // Builds user/tag/{name} for the Created and Updated responses.
    return UrlUtil.getRestPathUri("user", "tag").addPathElements(name).addQueryParameters();
  }

  // Null-safe inequality: two values count as equal when both are null or when equals holds.
  private static boolean notEquals(Object obj1, Object obj2) {
    return (obj1 != null ? !(obj1.equals(obj2)) : obj1 != obj2);
  }

}

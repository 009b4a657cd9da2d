/*
 * Serves REST endpoints under /admin/customfield/userBundle for UsersBundle entities. The
 * endpoints list and fetch bundles, create and rename them, delete them, and add or remove member
 * users ("individuals") and user groups ("groups"). Every endpoint first requires a logged-in
 * user. Each endpoint that changes data also requires admin or create-project permission. Lookups
 * go through private helpers that pass a `shouldExist` flag to `ResponseUtil.assertExist`, so one
 * helper both requires an entity to be present and rules out a duplicate before creation.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import jetbrains.charisma.customfields.complex.common.RequireBundleIsAccessibleSecurityConstraint;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.smartadmin.rest.RequireAdminOrCreateProjectPermissionSecurityConstraint;
import jetbrains.charisma.smartadmin.rest.ResponseUtil;
import jetbrains.charisma.smartadmin.rest.UserGroupRef;
import jetbrains.charisma.smartadmin.rest.UserRef;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@Path("/admin/customfield/userBundle")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@Transactional
public class AdminCustomfieldUserBundleResource implements Resource {
  public AdminCustomfieldUserBundleResource() {
  }

  @GET
  public List<UserFieldBundleRef> get() {
    IsLoggedInSecurityConstraint.check();
    // Returns references only to bundles whose Bundle class reports them read-accessible; with
    // none, the list is empty.
    return (ListSequence.fromListWithValues(new ArrayList<UserFieldBundleRef>(), Sequence.fromIterable(QueryOperations.<Entity>queryGetAll("UsersBundle")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return (DnqUtils.<BundleImpl>getPersistentClassInstance(it, "Bundle")).isReadAccessible(it);
      }
    }).select(new ISelector<Entity, UserFieldBundleRef>() {
      public UserFieldBundleRef select(Entity it) {
        return new UserFieldBundleRef(it);
      }
    })));
  }

  @GET
  @Path("/{bundleName}")
  public UserFieldBundle get_BundleName(@PathParam("bundleName") final String bundleName, @QueryParam("plainUserList") Boolean _plainUserList) {
    IsLoggedInSecurityConstraint.check();
    RequireBundleIsAccessibleSecurityConstraint.check(bundleName);
    // An absent plainUserList query parameter is treated as false before unboxing.
    if (_plainUserList == null) {
      _plainUserList = false;
    }
    return new UserFieldBundle(getBundle(bundleName, true), _plainUserList.booleanValue());
  }

  @PUT
  @Consumes("application/xml")
  public Response put(final UserFieldBundle bundle) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
    // Called with `shouldExist` false so a bundle with the same name is ruled out before anything
    // is constructed.
    getBundle(bundle.getName(), false);
    final Entity usersBundle = UsersBundleImpl.constructor(bundle.getName());
    ListSequence.fromList(bundle.getUser()).visitAll(new IVisitor<UserRef>() {
      public void visit(UserRef fieldValue) {
        // Each listed login must resolve to an existing user, checked through `getUser` with
        // `shouldExist` true.
        DirectedAssociationSemantics.<Entity>createToMany(usersBundle, "individuals", getUser(fieldValue.getLogin(), true));
      }
    });
    ListSequence.fromList(bundle.getUserGroup()).visitAll(new IVisitor<UserGroupRef>() {
      public void visit(UserGroupRef group) {
        // Likewise each listed group name must resolve to an existing group.
        DirectedAssociationSemantics.<Entity>createToMany(usersBundle, "groups", getGroup(group.getName(), true));
      }
    });
    // Responds with the new bundle's REST URL, built by `UsersBundleImpl.getRestUrl`.
    return ResponseUtil.created((DnqUtils.<UsersBundleImpl>getPersistentClassInstance(usersBundle, "UsersBundle")).getRestUrl(usersBundle));
  }

  @POST
  @Path("/{bundleName}")
  public Response post_BundleName(@PathParam("bundleName") String bundleName, @QueryParam("newName") String newName) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
    Entity bundle = getBundle(bundleName, true);
    ResponseUtil.isRequired("newName", newName);
    String oldBundleName = (String) PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
    // The uniqueness check runs only for a real change: renaming "Devs" to "Devs" would otherwise
    // find the bundle itself and be treated as a clash.
    if (AdminCustomfieldUserBundleResource.notEqualsNullSafe(newName, oldBundleName)) {
      getBundle(newName, false);
      PrimitiveAssociationSemantics.set(bundle, "name", newName, String.class);
    }
    // Reports both the old and new names even when they are identical and nothing was changed.
    return ResponseUtil.updated((DnqUtils.<UsersBundleImpl>getPersistentClassInstance(bundle, "UsersBundle")).getRestUrl(bundle), oldBundleName, newName);
  }

  @DELETE
  @Path("/{bundleName}")
  public Response delete_BundleName(@PathParam("bundleName") String bundleName) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
    // The bundle must exist; `ResponseUtil.deleted` receives the entity itself.
    return ResponseUtil.deleted(getBundle(bundleName, true));
  }

  @PUT
  @Path("/{bundleName}/individual/{userName}")
  public Response put_BundleNameIndividualUserName(@PathParam("bundleName") String bundleName, @PathParam("userName") String userName) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
    Entity fieldBundle = getBundle(bundleName, true);
    // Ensures the user is not already among this bundle's individuals before linking, so the same
    // user is not added twice.
    this.getIndividualUser(fieldBundle, userName, false);
    // The login must also match a user in the whole system, not just in the bundle.
    DirectedAssociationSemantics.<Entity>createToMany(fieldBundle, "individuals", getUser(userName, true));
    return ResponseUtil.created((DnqUtils.<UsersBundleImpl>getPersistentClassInstance(fieldBundle, "UsersBundle")).getRestUrl(fieldBundle));
  }

  @PUT
  @Path("/{bundleName}/group/{groupName}")
  public Response put_BundleNameGroupGroupName(@PathParam("bundleName") String bundleName, @PathParam("groupName") String groupName) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
    Entity fieldBundle = getBundle(bundleName, true);
    // Same guard for groups: the group must not already be linked to this bundle.
    this.getUserGroup(fieldBundle, groupName, false);
    DirectedAssociationSemantics.<Entity>createToMany(fieldBundle, "groups", getGroup(groupName, true));
    return ResponseUtil.created((DnqUtils.<UsersBundleImpl>getPersistentClassInstance(fieldBundle, "UsersBundle")).getRestUrl(fieldBundle));
  }

  @DELETE
  @Path("/{bundleName}/individual/{fieldValue}")
  public Response delete_BundleNameIndividualFieldValue(@PathParam("bundleName") String bundleName, @PathParam("fieldValue") String fieldValue) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
    Entity fieldBundle = getBundle(bundleName, true);
    // The path value is matched as a login, and only against this bundle's individuals; a user
    // outside the bundle fails the lookup.
    DirectedAssociationSemantics.<Entity>removeToMany(fieldBundle, "individuals", getIndividualUser(fieldBundle, fieldValue, true));
    // Re-queries with `shouldExist` false to assert the link is gone after removal.
    this.getIndividualUser(fieldBundle, fieldValue, false);
    return Response.ok().build();
  }

  @DELETE
  @Path("/{bundleName}/group/{fieldValue}")
  public Response delete_BundleNameGroupFieldValue(@PathParam("bundleName") String bundleName, @PathParam("fieldValue") String fieldValue) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
    Entity fieldBundle = getBundle(bundleName, true);
    // Group removal follows the same pattern, matching by group name within this bundle's groups.
    DirectedAssociationSemantics.<Entity>removeToMany(fieldBundle, "groups", getUserGroup(fieldBundle, fieldValue, true));
    this.getUserGroup(fieldBundle, fieldValue, false);
    return Response.ok().build();
  }

  private Entity getBundle(String bundleName, boolean shouldExist) {
    // Takes the first UsersBundle with an equal name, or null when none matches; `assertExist`
    // then applies the `shouldExist` expectation.
    Entity fieldBundle = QueryOperations.getFirst(QueryOperations.query(null, "UsersBundle", new PropertyEqual("name", bundleName)));
    ResponseUtil.assertExist("Users bundle", fieldBundle, bundleName, shouldExist);
    return fieldBundle;
  }

  private Entity getIndividualUser(Entity fieldBundle, String fieldValueName, boolean shouldExist) {
    // Searches only the bundle's "individuals" by login, not every user.
    Entity field = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.<Entity>getToMany(fieldBundle, "individuals"), "User", new PropertyEqual("login", fieldValueName)));
    ResponseUtil.assertExist("User", field, fieldValueName, shouldExist);
    return field;
  }

  private Entity getUserGroup(Entity fieldBundle, String fieldValueName, boolean shouldExist) {
    // Searches only the bundle's "groups" by name.
    Entity field = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.<Entity>getToMany(fieldBundle, "groups"), "UserGroup", new PropertyEqual("name", fieldValueName)));
    ResponseUtil.assertExist("Group", field, fieldValueName, shouldExist);
    return field;
  }

  private Entity getUser(String login, boolean shouldExist) {
    // Looks the user up globally through `UserImpl.findUser`, independent of any bundle.
    Entity result = UserImpl.findUser(login);
    ResponseUtil.assertExist("User", result, login, shouldExist);
    return result;
  }

  private Entity getGroup(String name, boolean shouldExist) {
    Entity group = UserGroupImpl.findUserGroup(name);
    ResponseUtil.assertExist("Group", group, name, shouldExist);
    return group;
  }

  private static boolean notEqualsNullSafe(Object o1, Object o2) {
    // Two nulls count as equal, giving false; null against non-null gives true.
    return o1 != null ? !o1.equals(o2) : o1 != o2;
  }
}

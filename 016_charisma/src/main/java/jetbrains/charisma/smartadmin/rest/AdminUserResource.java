/*
 * Serves the user administration REST API under /admin/user. It lists filtered users in pages of
 * ten, reads one user, creates a user with PUT, and creates or updates a user with POST. It also
 * lists, adds and removes a user's group memberships and lists the user's roles together with
 * their projects. Each handler first calls IsLoggedInSecurityConstraint.check and then checks the
 * permissions it needs, before it resolves or changes any entity. Handlers that create a user or
 * change group membership wait for the permission cache to be recalculated before they respond.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.rest.RestUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.user.PasswordGenerator;

@Path("/admin/user")
@Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
@Transactional
public class AdminUserResource implements Resource {
  public AdminUserResource() {
  }

  // Gets the users that match the filters from find, sorts them by login, skips start entries and
  // returns at most ten. For example, start=20 returns the 21st to 30th users in login order. A
  // missing, zero or negative start begins at the first user. A missing onlineOnly arrives as
  // false.
  @GET
  public List<UserRef> get(@QueryParam(value = "group") String group, @QueryParam(value = "role") String role, @QueryParam(value = "project") String project, @QueryParam(value = "permission") String permission, @QueryParam(value = "onlineOnly") boolean onlineOnly, @QueryParam(value = "start") final Integer start) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(Permission.READ_USER, null);

    Iterable<Entity> users = find(group, role, project, permission, onlineOnly);
    // Sorting happens before skip and take, so a given start value selects the same slice of the
    // login order on every request.
    users = QueryOperations.query(users, "User", new SortByProperty(null, "login", true));
    if (start != null && start > 0) {
      users = QueryOperations.skip(users, start);
    }
    // The page size is fixed at ten, and no parameter changes it.
    users = QueryOperations.take(users, 10);
    return ListSequence.<UserRef>fromListWithValues(new ArrayList<UserRef>(), Sequence.<Entity>fromIterable(((Iterable<Entity>) users)).<UserRef>select(new ISelector<Entity, UserRef>() {
      public UserRef select(final Entity u) {
        return new UserRef(u);
      }
    }));
  }

  // Needs READ_USER, READ_NOT_OWN_PROFILE and READ_PROFILE in turn, and any failed check stops the
  // request. The user is looked up with the flag set to true.
  @GET
  @Path(value = "/{login}")
  public UserBean get_Login(@PathParam(value = "login") String login) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(Permission.READ_USER, null);
    RequirePermissionSecurityConstraint.check(Permission.READ_NOT_OWN_PROFILE, null);
    RequirePermissionSecurityConstraint.check(Permission.READ_PROFILE, null);

    return new UserBean(EntityGetterUtil.getUser(login, true));
  }

  @PUT
  @Path(value = "/{login}")
  public Response put_Login(@PathParam(value = "login") String login, @QueryParam(value = "fullName") String fullName, @QueryParam(value = "email") String email, @QueryParam(value = "jabber") String jabber, @QueryParam(value = "password") String password) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(Permission.CREATE_USER, null);

    // The result is discarded. The call runs with the flag set to false, only for its check,
    // before a user with this login is constructed below.
    EntityGetterUtil.getUser(login, false);
    ResponseUtil.isRequired("email", email);

    Entity user = UserImpl.constructor(login);
    // The password is always stored through setHashed. A null or empty password parameter is
    // replaced by a generated one.
    PrimitiveAssociationSemantics.setHashed(user, "password", ((password != null && password.length() > 0) ? password : PasswordGenerator.generate()));
    // A missing or empty fullName falls back to the login, so PUT /admin/user/jdoe without
    // fullName stores "jdoe" as the full name.
    PrimitiveAssociationSemantics.set(user, "fullName", ((fullName != null && fullName.length() > 0) ? fullName : login), String.class);
    PrimitiveAssociationSemantics.set(user, "email", email, String.class);
    PrimitiveAssociationSemantics.set(user, "jabberAccountName", jabber, String.class);
    ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).fixLogin(user);
    // Waits until the new user's permissions are in place, so a request that follows sees them.
    RestUtil.waitForPermissionCacheRecalculation();

    // The login for the Location URL is read back from the entity after fixLogin, not taken from
    // the path parameter. "<no user>" is used only if the stored login is null.
    return ResponseUtil.created(RestAdminUrls.getUserUrl(PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>")));
  }

  // Creates or updates a user. The user may be null when the permission check runs, which is the
  // case for a new login. Only a new user needs an email and gets a generated password. On an
  // existing user, fullName and jabber are written only when they are non-empty. Email is written
  // whenever it is non-null, so email="" stores an empty address.
  @POST
  public UserBean post(@QueryParam(value = "login") String login, @QueryParam(value = "fullName") String fullName, @QueryParam(value = "email") String email, @QueryParam(value = "jabber") String jabber) {
    IsLoggedInSecurityConstraint.check();
    ResponseUtil.isRequired("login", login);

    UserBean u = null;
    Entity user = UserImpl.findUser(login);
    RequirePermissionToCreateUpdateUserProfileSecurityConstraint.check(user);
    if (EntityOperations.equals(user, null)) {
      ResponseUtil.isRequired("email", email);
      user = UserImpl.constructor(login);
      PrimitiveAssociationSemantics.setHashed(user, "password", PasswordGenerator.generate());
    }
    if (fullName != null && fullName.length() > 0) {
      PrimitiveAssociationSemantics.set(user, "fullName", fullName, String.class);
    }
    if (email != null) {
      PrimitiveAssociationSemantics.set(user, "email", email, String.class);
    }
    if (jabber != null && jabber.length() > 0) {
      PrimitiveAssociationSemantics.set(user, "jabberAccountName", jabber, String.class);
    }
    // Flushes the transient session so the new or changed user is saved before the bean is built
    // from it.
    DnqUtils.getCurrentTransientSession().flush();
    return new UserBean(user);
  }

  // Returns the user's groups sorted by name in ascending order, each wrapped in a UserGroupRef.
  @GET
  @Path(value = "/{login}/group")
  public List<UserGroupRef> get_LoginGroup(@PathParam(value = "login") String login) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(Permission.READ_USER, null);
    RequirePermissionSecurityConstraint.check(Permission.READ_USERGROUP, null);

    Entity user = EntityGetterUtil.getUser(login, true);
    return ListSequence.<UserGroupRef>fromListWithValues(new ArrayList<UserGroupRef>(), Sequence.<Entity>fromIterable(((Iterable<Entity>) QueryOperations.query(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getUserGroups(user), "UserGroup", new SortByProperty(null, "name", true)))).<UserGroupRef>select(new ISelector<Entity, UserGroupRef>() {
      public UserGroupRef select(Entity it) {
        return new UserGroupRef(it);
      }
    }));
  }

  // Both the user and the group must resolve before addGroup runs. Then the handler waits for the
  // permission cache so the new membership takes effect before it replies.
  @POST
  @Path(value = "/{login}/group/{group}")
  public Response post_LoginGroupGroup(@PathParam(value = "login") String login, @PathParam(value = "group") String group) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(Permission.UPDATE_USER, null);
    RequirePermissionSecurityConstraint.check(Permission.READ_USERGROUP, null);

    Entity user = EntityGetterUtil.getUser(login, true);
    Entity ug = EntityGetterUtil.getUserGroup(group, true);
    ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).addGroup(ug, user);
    RestUtil.waitForPermissionCacheRecalculation();

    return Response.ok().build();
  }

  // Mirrors post_LoginGroupGroup: after removeGroup, it waits for the permission cache so the lost
  // rights are gone before it replies.
  @DELETE
  @Path(value = "/{login}/group/{group}")
  public Response delete_LoginGroupGroup(@PathParam(value = "login") String login, @PathParam(value = "group") String group) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(Permission.UPDATE_USER, null);
    RequirePermissionSecurityConstraint.check(Permission.READ_USERGROUP, null);

    Entity user = EntityGetterUtil.getUser(login, true);
    Entity ug = EntityGetterUtil.getUserGroup(group, true);
    ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).removeGroup(ug, user);
    RestUtil.waitForPermissionCacheRecalculation();

    return Response.ok().build();
  }

  // Builds one UserRole for each legacy role of the user. A role with no name gets "<no role>".
  // Each role carries a map from project shortName to project name.
  @GET
  @Path(value = "/{login}/role")
  public List<UserRole> get_LoginRole(@PathParam(value = "login") String login) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(Permission.READ_USER, null);
    RequirePermissionSecurityConstraint.check(Permission.READ_ROLE, null);

    Entity user = EntityGetterUtil.getUser(login, true);
    return ListSequence.<UserRole>fromListWithValues(new ArrayList<UserRole>(), Sequence.<Entity>fromIterable(UserHelper.getUserRolesLegacy(user)).<UserRole>select(new ISelector<Entity, UserRole>() {
      public UserRole select(final Entity it) {
        // A HashMap keeps no order. If two projects share a shortName, the one visited last is
        // kept.
        final Map<String, String> projects = MapSequence.fromMap(new HashMap<String, String>());
        Sequence.fromIterable(AssociationSemantics.getToMany(it, "projects")).visitAll(new IVisitor<Entity>() {
          public void visit(Entity it) {
            // A project with a null name is stored under IssueFolderImpl.getNullName() instead of
            // null.
            MapSequence.fromMap(projects).put(PrimitiveAssociationSemantics.get(it, "shortName", String.class, null), PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName()));
          }
        });
        return new UserRole(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(it, "role"), "name", String.class, "<no role>"), projects);
      }
    }));
  }

  // Turns the optional text filters into entities or a Permission. A null or empty filter is
  // skipped and passed on as null. A filter that names an unknown group, role, project or
  // permission fails in assertExist before any users are queried.
  private Iterable<Entity> find(final String group, final String role, final String project, final String permission, final boolean online) {
    Entity g = null;
    if (group != null && group.length() > 0) {
      g = UserGroupImpl.findUserGroup(group);
      ResponseUtil.assertExist("Group", g, group, true);
    }
    Entity r = null;
    if (role != null && role.length() > 0) {
      // Looks up the role by exact name and takes the first match.
      r = QueryOperations.getFirst(QueryOperations.query(null, "Role", new PropertyEqual("name", role)));
      ResponseUtil.assertExist("Role", r, role, true);
    }
    Entity p = null;
    if (project != null && project.length() > 0) {
      p = ProjectImpl.findProject(project);
      ResponseUtil.assertExist("Project", p, project, true);
    }
    Permission perm = null;
    if (permission != null && permission.length() > 0) {
      try {
        // Enum.valueOf matches the constant name exactly and is case-sensitive. So "READ_USER"
        // resolves, but "read_user" throws, leaves perm null and is then rejected.
        perm = Enum.valueOf(Permission.class, permission);
      } catch (IllegalArgumentException e) {
        // An unknown name leaves perm null, so assertExist below rejects it.
        perm = null;
      }
      ResponseUtil.assertExist("Permission", perm, permission, true);
    }

    // The four resolved filters and the online flag are passed unchanged to
    // UserHelper.getFilteredUsers, which does the actual selection.
    return UserHelper.getFilteredUsers(g, r, p, perm, online);
  }
}

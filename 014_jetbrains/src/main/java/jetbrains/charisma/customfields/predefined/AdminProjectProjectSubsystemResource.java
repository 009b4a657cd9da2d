/*
 * Serves REST calls under admin/project/{project}/subsystem that list, read, create, update and
 * delete a project's subsystem entities. Every handler first requires a logged-in user. Reads then
 * need read permission on the subsystem field, while writes need UPDATE_PROJECT on the project.
 * Each handler resolves the project by short name through EntityGetterUtil and then the subsystem
 * through SuppliedFieldsUtil. Create and update answer with a URL that getUrl builds from the
 * subsystem's name.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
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

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.SuppliedField;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.smartadmin.rest.EntityGetterUtil;
import jetbrains.charisma.smartadmin.rest.RequirePermissionSecurityConstraint;
import jetbrains.charisma.smartadmin.rest.RequireReadPermissionToProjectFieldSecurityConstraint;
import jetbrains.charisma.smartadmin.rest.ResponseUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.LocaleUtil;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;

import webr.framework.url.UrlUtil;

@Path(value = "/admin/project/{project}/subsystem")
@Produces(value = {"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@Transactional
public class AdminProjectProjectSubsystemResource implements Resource {
  public AdminProjectProjectSubsystemResource() {
  }

  @GET
  public List<Subsystem> get(@PathParam(value = "project") String project) {
    IsLoggedInSecurityConstraint.check();
    // The field name checked comes from the issueSubsystem bean in the default locale, so the
    // permission is tied to that field and not to the caller's locale.
    RequireReadPermissionToProjectFieldSecurityConstraint.check(project, ((SuppliedField) ServiceLocator.getBean("issueSubsystem")).getFieldName(LocaleUtil.DEFAULT_LOCALE));
    final Entity p = EntityGetterUtil.getProject(project, true);
    // The project entity is captured as final because each Subsystem is built from both the
    // subsystem entity and its owning project.
    return ListSequence.fromListWithValues(new ArrayList<Subsystem>(), Sequence.fromIterable((SuppliedFieldsUtil.getProjectSubsystems(p))).select(new ISelector<Entity, Subsystem>() {
      public Subsystem select(Entity it) {
        return new Subsystem(it, p);
      }
    }));
  }

  @GET
  @Path(value = "/{subsystem}")
  public Subsystem get_Subsystem(@PathParam(value = "project") String project, @PathParam(value = "subsystem") String subsystem) {
    IsLoggedInSecurityConstraint.check();
    RequireReadPermissionToProjectFieldSecurityConstraint.check(project, ((SuppliedField) ServiceLocator.getBean("issueSubsystem")).getFieldName(LocaleUtil.DEFAULT_LOCALE));
    Entity p = EntityGetterUtil.getProject(project, true);
    // Lookups that must find an existing subsystem pass true, while the create and rename paths
    // pass false for the name they are about to use.
    return new Subsystem(SuppliedFieldsUtil.getSubsystem(p, subsystem, true), p);
  }

  @PUT
  @Path(value = "/{subsystem}")
  public Response put_Subsystem(@PathParam(value = "project") String project, @PathParam(value = "subsystem") String subsystem, @QueryParam(value = "isDefault") boolean isDefault, @QueryParam(value = "defaultAssignee") String defaultAssignee) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(Permission.UPDATE_PROJECT, project);
    Entity p = EntityGetterUtil.getProject(project, true);
    // The result is discarded. The call is made with false for the name about to be created, ahead
    // of createSubsystem, so whatever it does with that name happens before anything is written.
    SuppliedFieldsUtil.getSubsystem(p, subsystem, false);
    Entity createdSubsystem = SuppliedFieldsUtil.createSubsystem(p, subsystem, getUser(defaultAssignee));
    // Only a non-null created entity is made the default. isDefault is a primitive, so an absent
    // query parameter reads as false and leaves the project's default alone.
    if (!EntityOperations.equals(createdSubsystem, null) && isDefault) {
      SuppliedFieldsUtil.setDefaultSubsystem(p, createdSubsystem);
    }
    // Answers with the URL admin/project/{project}/subsystem/{subsystem} of the new entry.
    return ResponseUtil.created(getUrl(project, subsystem));
  }

  @POST
  @Path(value = "/{subsystem}")
  public Response post_Subsystem(@PathParam(value = "project") String project, @PathParam(value = "subsystem") String subsystem, @QueryParam(value = "newName") String newName, @QueryParam(value = "isDefault") boolean isDefault, @QueryParam(value = "defaultAssignee") String defaultAssignee) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(Permission.UPDATE_PROJECT, project);
    Entity p = EntityGetterUtil.getProject(project, true);
    Entity s = SuppliedFieldsUtil.getSubsystem(p, subsystem, true);
    if (isDefault) {
      SuppliedFieldsUtil.setDefaultSubsystem(p, s);
    }
    // The owner is written only when the parameter is present and the subsystem is an OwnedField.
    // An empty string still gets here, and getUser then returns null, which is what setToOne
    // receives.
    if (defaultAssignee != null && DnqUtils._instanceOf(s, "OwnedField")) {
      DirectedAssociationSemantics.setToOne(DnqUtils.cast(s, "OwnedField"), "owner", getUser(defaultAssignee));
    }
    String oldName = (String) PrimitiveAssociationSemantics.get(s, "name", String.class, null);
    // A rename happens only for a non-empty name that differs from the current one. The new name
    // first goes through getSubsystem with false, the same call put_Subsystem makes before
    // creating. For example, subsystem UI with newName UI skips the rename.
    if (newName != null && newName.length() > 0 && notEqual(newName, oldName)) {
      SuppliedFieldsUtil.getSubsystem(p, newName, false);
      PrimitiveAssociationSemantics.set(s, "name", newName, String.class);
    }
    // The name is read again after any rename, so the URL points to the entry's current name.
    // oldName and newName are passed along as given, and newName may be null.
    return ResponseUtil.updated(getUrl(project, ((String) PrimitiveAssociationSemantics.get(s, "name", String.class, null))), oldName, newName);
  }

  @DELETE
  @Path(value = "/{subsystem}")
  public Response delete_Subsystem(@PathParam(value = "project") String project, @PathParam(value = "subsystem") String subsystem) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(Permission.UPDATE_PROJECT, project);
    Entity p = EntityGetterUtil.getProject(project, true);
    Entity s = SuppliedFieldsUtil.getSubsystem(p, subsystem, true);
    // The project's default subsystem is refused with 406 Not Acceptable, and the reason is
    // carried in the entity-tag header. Any other subsystem is passed to ResponseUtil.deleted to
    // build the answer.
    if (EntityOperations.equals(s, SuppliedFieldsUtil.getDefaultSubsystem(p))) {
      return Response.status(Response.Status.NOT_ACCEPTABLE).tag("Can't delete - the subsystem is default subsystem of project").build();
    }
    return ResponseUtil.deleted(s);
  }

  // Returns null for a null or empty login. Otherwise it returns the user found by that login,
  // after ResponseUtil.assertExist has checked it with the login named in its report.
  private Entity getUser(String login) {
    Entity user = null;
    if (login != null && login.length() > 0) {
      user = UserImpl.findUser(login);
      ResponseUtil.assertExist("User", user, login, true);
    }
    return user;
  }

  // Builds the REST URI admin/project/{projectShortName}/subsystem/{subsystem} with no query
  // parameters.
  private UrlUtil.Url getUrl(String projectShortName, String subsystem) {
    return UrlUtil.getRestPathUri(new String[]{"admin", "project", projectShortName, "subsystem"}).addPathElements(new String[]{subsystem}).addQueryParameters(new QueryParameter[0]);
  }

  // Null-safe inequality: two nulls count as equal, null and a value differ, and otherwise equals
  // decides. For example, notEqual("a", null) is true and notEqual(null, null) is false.
  private static boolean notEqual(Object left, Object right) {
    return (left != null ? !left.equals(right) : left != right);
  }
}

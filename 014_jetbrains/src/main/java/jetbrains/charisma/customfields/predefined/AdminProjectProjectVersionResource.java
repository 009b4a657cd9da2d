/*
 * Serves REST requests that list, read, create, update and delete the versions of one project,
 * addressed as /admin/project/{project}/version and /admin/project/{project}/version/{version}.
 * Each handler first checks that the caller is logged in. Read handlers then check read permission
 * on the fix-versions field, and write handlers check UPDATE_PROJECT on the project. Projects are
 * resolved through EntityGetterUtil, and versions through SuppliedFieldsUtil.getVersion: it is
 * called with true where an existing entity is used, and with false before a name is created or
 * taken. Read results are wrapped in Version objects, and write handlers answer through
 * ResponseUtil with a URL built by getUrl.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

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
import jetbrains.charisma.plugins.SuppliedField;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.smartadmin.rest.EntityGetterUtil;
import jetbrains.charisma.smartadmin.rest.RequirePermissionSecurityConstraint;
import jetbrains.charisma.smartadmin.rest.RequireReadPermissionToProjectFieldSecurityConstraint;
import jetbrains.charisma.smartadmin.rest.ResponseUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.LocaleUtil;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;

import webr.framework.url.UrlUtil;

@Path(value = "/admin/project/{project}/version")
@Produces(value = {"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@Transactional
public class AdminProjectProjectVersionResource implements Resource {
  public AdminProjectProjectVersionResource() {
  }

  // Lists the project's versions, keeping the order that getProjectVersions yields. A missing
  // showReleased parameter binds as false, which hides released versions.
  @GET
  public List<Version> get(@PathParam(value = "project") String project, @QueryParam(value = "showReleased") final boolean showReleased) {
    IsLoggedInSecurityConstraint.check();
    RequireReadPermissionToProjectFieldSecurityConstraint.check(project, ((SuppliedField) ServiceLocator.getBean("issueFixVersions")).getFieldName(LocaleUtil.DEFAULT_LOCALE));
    Entity p = EntityGetterUtil.getProject(project, true);
    // Computed once per request, so every Version in the list is built with the same answer to
    // whether the current user may UPDATE this project.
    final boolean hasProjectAdminAccess = ((ProjectImpl) (Object) DnqUtils.getPersistentClassInstance(p, "Project")).isAccessible(Operation.UPDATE, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), p);
    return ListSequence.fromListWithValues(new ArrayList<Version>(), Sequence.fromIterable((SuppliedFieldsUtil.getProjectVersions(p))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        // A version is dropped only when showReleased is false and its released flag is exactly
        // TRUE, so a null flag counts as unreleased. For example, with A released and B unset,
        // showReleased=false gives [B] and true gives [A, B].
        return showReleased || !Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(it, "released", Boolean.class, null));
      }
    }).select(new ISelector<Entity, Version>() {
      public Version select(Entity it) {
        return new Version(it, hasProjectAdminAccess);
      }
    }));
  }

  @GET
  @Path(value = "/{version}")
  public Version get_Version(@PathParam(value = "project") String project, @PathParam(value = "version") String version) {
    IsLoggedInSecurityConstraint.check();
    RequireReadPermissionToProjectFieldSecurityConstraint.check(project, ((SuppliedField) ServiceLocator.getBean("issueFixVersions")).getFieldName(LocaleUtil.DEFAULT_LOCALE));
    Entity p = EntityGetterUtil.getProject(project, true);
    final boolean hasProjectAdminAccess = ((ProjectImpl) (Object) DnqUtils.getPersistentClassInstance(p, "Project")).isAccessible(Operation.UPDATE, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), p);
    // Passing true means the fetched entity is used directly, unlike the create path, which passes
    // false.
    return new Version(SuppliedFieldsUtil.getVersion(p, version, true), hasProjectAdminAccess);
  }

  // Creates a version. Missing isReleased or isArchived parameters bind as false, and a missing
  // releaseDate stays null.
  @PUT
  @Path(value = "/{version}")
  public Response put_Version(@PathParam(value = "project") String project, @PathParam(value = "version") String version, @QueryParam(value = "description") String description, @QueryParam(value = "releaseDate") Long releaseDate, @QueryParam(value = "isReleased") boolean isReleased, @QueryParam(value = "isArchived") boolean isArchived) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(Permission.UPDATE_PROJECT, project);
    Entity p = EntityGetterUtil.getProject(project, true);
    // The result is discarded. The call runs only for the checks getVersion makes on this name
    // before createFixedProjectVersion runs.
    SuppliedFieldsUtil.getVersion(p, version, false);
    SuppliedFieldsUtil.createFixedProjectVersion(p, version, description, releaseDate, isReleased, isArchived);
    return ResponseUtil.created(getUrl(project, version));
  }

  // Partially updates a version. Boolean wrappers let an absent parameter leave a field untouched,
  // whereas PUT would treat the same absence as false.
  @POST
  @Path(value = "/{version}")
  public Response post_Version(@PathParam(value = "project") String project, @PathParam(value = "version") String version, @QueryParam(value = "newName") String newName, @QueryParam(value = "description") String description, @QueryParam(value = "releaseDate") Long releaseDate, @QueryParam(value = "isReleased") Boolean isReleased, @QueryParam(value = "isArchived") Boolean isArchived) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(Permission.UPDATE_PROJECT, project);
    Entity p = EntityGetterUtil.getProject(project, true);
    Entity field = SuppliedFieldsUtil.getVersion(p, version, true);
    if (description != null) {
      PrimitiveAssociationSemantics.set(field, "description", description, String.class);
    }
    // The released, archived and releaseDate fields are written only when the entity is a
    // ProjectVersion. Other kinds can change only their description and name.
    if (DnqUtils._instanceOf(field, "ProjectVersion")) {
      Entity projectVersion = DnqUtils.cast(field, "ProjectVersion");
      if (isReleased != null) {
        PrimitiveAssociationSemantics.set(projectVersion, "released", isReleased, Boolean.class);
      }
      if (isArchived != null) {
        PrimitiveAssociationSemantics.set(projectVersion, "archived", isArchived, Boolean.class);
      }
      if (DateTimeOperations.isNotNull(releaseDate)) {
        PrimitiveAssociationSemantics.set(projectVersion, "releaseDate", releaseDate);
      }
    }
    // Read before any rename so the response can report both the old and the new name.
    String oldName = (String) PrimitiveAssociationSemantics.get(field, "name", String.class, null);
    // A rename happens only if newName is given and differs. For example, old "1.0" and new "1.0"
    // skips both the lookup and the write.
    if (newName != null && notEqual(oldName, newName)) {
      // Runs getVersion's checks on the target name before the name field is overwritten. The
      // result itself is not used.
      SuppliedFieldsUtil.getVersion(p, newName, false);
      PrimitiveAssociationSemantics.set(field, "name", newName, String.class);
    }
    // The URL is built from the name as stored after the update, so it points at the renamed
    // version.
    return ResponseUtil.updated(getUrl(project, ((String) PrimitiveAssociationSemantics.get(field, "name", String.class, null))), oldName, newName);
  }

  @DELETE
  @Path(value = "/{version}")
  public Response delete_Version(@PathParam(value = "project") String project, @PathParam(value = "version") String version) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(Permission.UPDATE_PROJECT, project);
    // The project and version lookups both pass true, and the resolved version entity is handed to
    // ResponseUtil.deleted.
    return ResponseUtil.deleted(SuppliedFieldsUtil.getVersion(EntityGetterUtil.getProject(project, true), version, true));
  }

  private UrlUtil.Url getUrl(String projectShortName, String version) {
    // Builds admin/project/{projectShortName}/version/{version} with an empty query-parameter
    // list.
    return UrlUtil.getRestPathUri(new String[]{"admin", "project", projectShortName, "version"}).addPathElements(new String[]{version}).addQueryParameters(new QueryParameter[0]);
  }

  // Null-safe inequality. Two nulls are equal, exactly one null is unequal, and otherwise the left
  // value's equals decides.
  private static boolean notEqual(Object left, Object right) {
    return (left != null ? !left.equals(right) : left != right);
  }
}

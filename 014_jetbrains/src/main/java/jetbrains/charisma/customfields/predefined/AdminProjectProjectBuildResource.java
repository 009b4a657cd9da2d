/*
 * Exposes a project's builds over REST under /admin/project/{project}/build: list them, read one,
 * change one's name and assemble date, or delete it. Reads need only read access to the fix-build
 * field, and each ProjectBuild records whether the current user may update the project. Writes
 * need the UPDATE_PROJECT permission. Builds are looked up through SuppliedFieldsUtil, and update
 * and delete report their result through ResponseUtil.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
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
import jetbrains.mps.internal.collections.runtime.ISelector;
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

@Path("/admin/project/{project}/build")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@Transactional
public class AdminProjectProjectBuildResource implements Resource {
  public AdminProjectProjectBuildResource() {
  }

  @GET
  public List<ProjectBuild> get(@PathParam("project") final String project) {
    IsLoggedInSecurityConstraint.check();
    RequireReadPermissionToProjectFieldSecurityConstraint.check(project, ((SuppliedField) ServiceLocator.getBean("issueFixBuild")).getFieldName(LocaleUtil.DEFAULT_LOCALE));

    Entity projectEntity = EntityGetterUtil.getProject(project, true);
    // Computed once per request and shared by every ProjectBuild in the list, not asked again for
    // each build.
    final boolean hasProjectAdminAccess = ((ProjectImpl) (Object) DnqUtils.getPersistentClassInstance(projectEntity, "Project")).isAccessible(Operation.UPDATE, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), projectEntity);
    return ListSequence.fromListWithValues(new ArrayList<ProjectBuild>(), Sequence.fromIterable(SuppliedFieldsUtil.getProjectBuilds(projectEntity)).select(new ISelector<Entity, ProjectBuild>() {
      public ProjectBuild select(final Entity it) {
        return new ProjectBuild(it, hasProjectAdminAccess);
      }
    }));
  }

  @GET
  @Path("/{build}")
  public ProjectBuild get_Build(@PathParam("project") final String project, @PathParam("build") final String build) {
    IsLoggedInSecurityConstraint.check();
    // Makes the same checks as the list call, then looks up one build by name within the project.
    RequireReadPermissionToProjectFieldSecurityConstraint.check(project, ((SuppliedField) ServiceLocator.getBean("issueFixBuild")).getFieldName(LocaleUtil.DEFAULT_LOCALE));
    Entity projectEntity = EntityGetterUtil.getProject(project, true);
    boolean hasProjectAdminAccess = ((ProjectImpl) (Object) DnqUtils.getPersistentClassInstance(projectEntity, "Project")).isAccessible(Operation.UPDATE, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), projectEntity);
    return new ProjectBuild(SuppliedFieldsUtil.getBuild(projectEntity, build, true), hasProjectAdminAccess);
  }

  @POST
  @Path("/{build}")
  public Response post_Build(@PathParam("project") final String project, @PathParam("build") final String build, @QueryParam("newName") final String newName, @QueryParam("assembleDate") final Long assembleDate) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(Permission.UPDATE_PROJECT, project);

    Entity projectEntity = EntityGetterUtil.getProject(project, true);
    Entity buildEntity = SuppliedFieldsUtil.getBuild(projectEntity, build, true);
    // Only entities of type "Build" take an assemble date; a missing assembleDate query parameter
    // arrives as null and is still passed to the setter.
    if (DnqUtils._instanceOf(buildEntity, "Build")) {
      PrimitiveAssociationSemantics.<Long>set(DnqUtils.cast(buildEntity, "Build"), "assembleDate", assembleDate);
    }
    // Read before any rename, so the response below gets the name the build had when the request
    // arrived.
    String oldName = (String) PrimitiveAssociationSemantics.get(buildEntity, "name", String.class, null);
    // The build is renamed only when the new name is non-empty and differs from the old one: "1.1"
    // over "1.0" renames it, while "" or "1.0" again leaves the name alone.
    if (newName != null && newName.length() > 0 && notEquals(newName, oldName)) {
      // The lookup with the new name and false runs before the name is changed, and its result is
      // discarded.
      SuppliedFieldsUtil.getBuild(projectEntity, newName, false);
      PrimitiveAssociationSemantics.<String>set(buildEntity, "name", newName, String.class);
    }

    // The URL uses the name stored at this point: the new name after a rename, otherwise the old
    // one.
    return ResponseUtil.updated(getUrl(project, (String) PrimitiveAssociationSemantics.get(buildEntity, "name", String.class, null)), oldName, newName);
  }

  @DELETE
  @Path("/{build}")
  public Response delete_Build(@PathParam("project") final String project, @PathParam("build") final String build) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(Permission.UPDATE_PROJECT, project);

    // Finds the build by name in the project and passes the entity to ResponseUtil.deleted.
    return ResponseUtil.deleted(SuppliedFieldsUtil.getBuild(EntityGetterUtil.getProject(project, true), build, true));
  }


  private UrlUtil.Url getUrl(final String projectShortName, final String buildName) {
    // For project "ABC" and build "2" this gives the path admin/project/ABC/build/2 with no query
    // parameters.
    return UrlUtil.getRestPathUri(new String[]{"admin", "project", projectShortName, "build"}).addPathElements(new String[]{buildName}).addQueryParameters(new QueryParameter[0]);
  }

  // Inequality that handles null: notEquals("a", null) is true, notEquals(null, null) is false and
  // notEquals(null, "a") is true.
  private static boolean notEquals(Object left, Object right) {
    return (left != null ?
      !left.equals(right) :
      left != right
    );
  }
}

/*
 * Manages the custom fields attached to one project under /admin/project/{project}/customfield.
 * Listing returns the project's fields in its sorted order and drops those the caller cannot read,
 * while fetching a single field checks read permission on that field. PUT attaches a global
 * prototype of the same name to the project through its type's getProjectCustomField, and POST
 * edits an existing project field; both optionally set the empty-field text and pass every query
 * parameter to setAdditionalParameters, then wait for permission cache recalculation. Changing or
 * deleting requires UPDATE_PROJECT on the project, and deletion is refused while any issue holds a
 * value.
 */
package jetbrains.charisma.smartadmin.rest;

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
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.rest.RestUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.ProjectImpl;

@Path("/admin/project/{project}/customfield")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@Transactional
public class AdminProjectProjectCustomfieldResource implements Resource {
  public AdminProjectProjectCustomfieldResource() {
  }

  @GET
  public List<ProjectCustomFieldRef> get(@PathParam("project") String project) {
    IsLoggedInSecurityConstraint.check();

    // The project is looked up twice, once for the persistent class instance and once as the
    // argument; the order comes from getSortedFields and the filter below only removes entries.
    return ListSequence.fromListWithValues(new ArrayList<ProjectCustomFieldRef>(), Sequence.fromIterable(((ProjectImpl) (Object) DnqUtils.getPersistentClassInstance(EntityGetterUtil.getProject(project, true), "Project")).getSortedFields(EntityGetterUtil.getProject(project, true))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        // Fields the caller cannot read are silently omitted rather than causing an error.
        return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(it, "ProjectCustomField")).isReadAccessible(it);
      }
    }).select(new ISelector<Entity, ProjectCustomFieldRef>() {
      public ProjectCustomFieldRef select(Entity it) {
        return new ProjectCustomFieldRef(it);
      }
    }));
  }

  @Path("/{customFieldName}")
  @GET
  public ProjectCustomField get_CustomFieldName(@PathParam("project") String project, @PathParam("customFieldName") String customFieldName) {
    IsLoggedInSecurityConstraint.check();
    // A single field needs explicit read permission, whereas the list only filters out unreadable
    // entries.
    RequireReadPermissionToProjectFieldSecurityConstraint.check(project, customFieldName);

    return new ProjectCustomField(EntityGetterUtil.getField(EntityGetterUtil.getProject(project, true), customFieldName, true));
  }

  @Path("/{customFieldName}")
  @PUT
  public Response put_CustomFieldName(@PathParam("project") String project, @PathParam("customFieldName") String customFieldName, @QueryParam("emptyFieldText") String emptyFieldText, @Context UriInfo uriInfo) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(jetbrains.youtrack.core.security.Permission.UPDATE_PROJECT, project);

    Entity p = EntityGetterUtil.getProject(project, true);
    // The result is discarded, so this lookup with the false flag matters only for the check it
    // performs before the field is attached; the prototype lookup next uses true.
    EntityGetterUtil.getField(p, customFieldName, false);
    Entity prototype = EntityGetterUtil.getPrototype(customFieldName, true);
    // The prototype's type builds or returns the project-level field for this project.
    Entity field = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype).getProjectCustomField(p, prototype);
    // A null emptyFieldText keeps the current text, whereas an empty string stores an empty text.
    if (emptyFieldText != null) {
      PrimitiveAssociationSemantics.set(field, "nullValueText", emptyFieldText, String.class);
    }
    ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).setAdditionalParameters(RestEntities.getSingleValuedMap(uriInfo.getQueryParameters()), field);
    RestUtil.waitForPermissionCacheRecalculation();
    // The location is built from the path values as given.
    return ResponseUtil.created(RestAdminUrls.getProjectCustomFieldUrl(project, customFieldName));
  }

  @Path("/{customFieldName}")
  @POST
  public Response post_CustomFieldName(@PathParam("project") String project, @PathParam("customFieldName") String customFieldName, @QueryParam("emptyFieldText") String emptyFieldText, @Context UriInfo uriInfo) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(jetbrains.youtrack.core.security.Permission.UPDATE_PROJECT, project);

    // Unlike PUT, the field must already be attached to the project.
    Entity field = EntityGetterUtil.getField(EntityGetterUtil.getProject(project, true), customFieldName, true);
    if (emptyFieldText != null) {
      PrimitiveAssociationSemantics.set(field, "nullValueText", emptyFieldText, String.class);
    }
    ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).setAdditionalParameters(RestEntities.getSingleValuedMap(uriInfo.getQueryParameters()), field);
    RestUtil.waitForPermissionCacheRecalculation();
    // POST cannot rename a project field, so the same name is passed as both old and new.
    return ResponseUtil.updated(RestAdminUrls.getProjectCustomFieldUrl(project, customFieldName), customFieldName, customFieldName);
  }

  @Path("/{customFieldName}")
  @DELETE
  public Response delete_CustomFieldName(@PathParam("project") String project, @PathParam("customFieldName") String customFieldName) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(jetbrains.youtrack.core.security.Permission.UPDATE_PROJECT, project);

    Entity field = EntityGetterUtil.getField(EntityGetterUtil.getProject(project, true), customFieldName, true);
    // If at least one issue holds a value for this field, deletion is refused with 412
    // Precondition Failed; the message is placed in the entity tag rather than in the body.
    if (QueryOperations.getSize((((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getIssuesWithValues(field))) > 0) {
      return Response.status(Response.Status.PRECONDITION_FAILED).tag("Custom field has usages. Can't delete it").build();
    }
    return ResponseUtil.deleted(field, true);
  }
}

/*
 * Serves the custom field prototypes under /admin/customfield/field: a filtered list, a single
 * lookup, creation, update and deletion. Every handler first checks that the caller is logged in,
 * and the mutating ones also require admin or create-project permission. Creation and update write
 * the primitive properties themselves, then pass every query parameter to the field type's
 * setDefaults, and answer only after waiting for the permission cache to be recalculated. Deletion
 * is handed to the user-action job container, which clears the values and deletes the prototype in
 * its own transaction, so the request returns before that work ends.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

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
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.IssueFolderUtil;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.plugins.CustomFieldTypeManager;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.rest.RestUtil;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.provider.exception.BadRequestException;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@Path("/admin/customfield/field")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@Transactional
public class AdminCustomfieldFieldResource implements Resource {
  public AdminCustomfieldFieldResource() {
  }

  /**
   * Returns CustomFieldPrototypes filtered by the given types (if any) and by the given projects (if any)
   */
  @GET
  public List<CustomFieldPrototypeRef> get(@QueryParam("types") Set<String> types, @QueryParam("projects") Set<String> projects) {
    IsLoggedInSecurityConstraint.check();

    // Resolves the requested type names through the customTypesManager bean; the resulting set
    // decides below whether any type filter applies at all.
    final Set<CustomFieldType> requestedTypes = ((CustomFieldTypeManager) ServiceLocator.getBean("customTypesManager")).findTypes(types);
    Iterable<Entity> prototypes = QueryOperations.queryGetAll("CustomFieldPrototype");
    // An empty resolved set skips type filtering, so every prototype passes this stage.
    if (SetSequence.fromSet(requestedTypes).isNotEmpty()) {
      prototypes = Sequence.fromIterable(prototypes).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity prototype) {
          // Each prototype's type is read through its persistent class instance and kept only if
          // it is one of the requested types.
          return SetSequence.fromSet(requestedTypes).contains(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype));
        }
      });
    }
    // The project ids are turned into project entities, and this filter runs only when that yields
    // at least one project.
    Iterable<Entity> p = SpecialFolders.getProjects(IssueFolderUtil.findByIds(projects));
    if (!(QueryOperations.isEmpty(p))) {
      prototypes = Sequence.fromIterable(prototypes).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          // Keeps a prototype when its projects and the requested projects share at least one
          // entry; for example, a prototype attached to A and B passes a request for B but not a
          // request for C.
          return !(QueryOperations.isEmpty(QueryOperations.intersect(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(it, "CustomFieldPrototype")).getProjects(it), p)));
        }
      }).toListSequence();
    }
    // Each surviving entity is wrapped as a CustomFieldPrototypeRef and copied into a new
    // ArrayList, which becomes the response body.
    return ListSequence.fromListWithValues(new ArrayList<CustomFieldPrototypeRef>(), Sequence.fromIterable(prototypes).select(new ISelector<Entity, CustomFieldPrototypeRef>() {
      public CustomFieldPrototypeRef select(Entity it) {
        return new CustomFieldPrototypeRef(it);
      }
    }));
  }

  @Path("/{customFieldName}")
  @GET
  public CustomFieldPrototypeBean get_CustomFieldName(@PathParam("customFieldName") String customFieldName) {
    IsLoggedInSecurityConstraint.check();

    return new CustomFieldPrototypeBean(EntityGetterUtil.getPrototype(customFieldName, true));
  }

  @Path("/{customFieldName}")
  @PUT
  @Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
  public Response put_CustomFieldName(@PathParam("customFieldName") String customFieldName, @QueryParam("type") String type, @QueryParam("isPrivate") boolean isPrivate, @QueryParam("visibleByDefault") boolean visibleByDefault, @QueryParam("autoAttached") boolean autoAttached, @QueryParam("typeName") String typeName, @Context UriInfo uriInfo) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();

    // Trims the name so that " Priority " is created as "Priority"; null stays null.
    customFieldName = (customFieldName == null ? null : customFieldName.trim());
    // The result is discarded, so this lookup with the false flag matters only for the check it
    // performs on the trimmed name before a prototype is created under it; the rename in the POST
    // handler uses the same guard.
    EntityGetterUtil.getPrototype(customFieldName, false);
    CustomFieldType cType;
    // The type parameter takes precedence; typeName is used only when type is absent.
    if (type != null) {
      cType = EntityGetterUtil.getType(type, true);
    } else {
      cType = EntityGetterUtil.getType(typeName, true);
    }
    final Entity prototype = CustomFieldPrototypeImpl.constructor(customFieldName, cType);
    ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).setPrivate(isPrivate, prototype);
    // These are primitive booleans, so an absent query parameter is stored as false on creation.
    PrimitiveAssociationSemantics.set(prototype, "defaultVisibility", visibleByDefault, Boolean.class);
    PrimitiveAssociationSemantics.set(prototype, "autoAttached", autoAttached, Boolean.class);
    // All query parameters, including name and flags, are reduced to single values and given to
    // the type, which picks the default settings it understands.
    cType.setDefaults(prototype, RestEntities.getSingleValuedMap(uriInfo.getQueryParameters()));
    RestUtil.waitForPermissionCacheRecalculation();
    // The location is built from the trimmed name, which is also the name the prototype was
    // created with.
    return ResponseUtil.created(RestAdminUrls.getCustomFieldUrl(customFieldName));
  }

  @Path("/{customFieldName}")
  @POST
  public Response post_CustomFieldName(@PathParam("customFieldName") String customFieldName, @QueryParam("newName") String newName, @QueryParam("isPrivate") Boolean isPrivate, @QueryParam("visibleByDefault") Boolean visibleByDefault, @QueryParam("localizedName") String localizedName, @QueryParam("autoAttached") Boolean autoAttached, @Context UriInfo uriInfo) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();

    // Only newName is trimmed; the path name is looked up exactly as given.
    newName = (newName == null ? null : newName.trim());
    Entity prototype = EntityGetterUtil.getPrototype(customFieldName, true);
    // An empty localizedName is ignored; a non-empty one is rejected with a bad request when the
    // prototype cannot be localized.
    if (localizedName != null && localizedName.length() > 0) {
      if (!(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).canBeLocalized(prototype))) {
        throw new BadRequestException("Field can't be localized");
      }
      PrimitiveAssociationSemantics.set(prototype, "localizedName", localizedName, String.class);
    }
    // Boxed Booleans let an absent parameter leave the stored value untouched, unlike creation,
    // where absence means false.
    if (isPrivate != null) {
      ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).setPrivate(isPrivate, prototype);
    }
    if (visibleByDefault != null) {
      PrimitiveAssociationSemantics.set(prototype, "defaultVisibility", visibleByDefault, Boolean.class);
    }
    if (autoAttached != null) {
      PrimitiveAssociationSemantics.set(prototype, "autoAttached", autoAttached, Boolean.class);
    }
    // The name is captured before any rename so that it can be compared and reported as the old
    // name.
    String oldName = ((String) PrimitiveAssociationSemantics.get(prototype, "name", String.class, null));
    // Renames only for a non-empty name that differs from the current one; renaming "Priority" to
    // "Priority" skips the lookup, so the guard never runs against the field's own name.
    if (newName != null && newName.length() > 0 && notEquals(newName, oldName)) {
      EntityGetterUtil.getPrototype(newName, false);
      PrimitiveAssociationSemantics.set(prototype, "name", newName, String.class);
    }
    ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype).setDefaults(prototype, RestEntities.getSingleValuedMap(uriInfo.getQueryParameters()));
    RestUtil.waitForPermissionCacheRecalculation();
    // The URL uses the name read after the rename, so it points at the new name; newName may still
    // be null here.
    return ResponseUtil.updated(RestAdminUrls.getCustomFieldUrl(((String) PrimitiveAssociationSemantics.get(prototype, "name", String.class, null))), oldName, newName);
  }

  @Path("/{customFieldName}")
  @DELETE
  public Response delete_CustomFieldName(@PathParam("customFieldName") String customFieldName) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();

    // The prototype must exist before a deletion job is queued.
    final Entity field = EntityGetterUtil.getPrototype(customFieldName, true);
    UserActionJobContainer jobContainer = (UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer");
    // The job is labelled with the field's name and also receives the field entity itself.
    jobContainer.getOrCreateJob(new Runnable() {
      public void run() {
        // The job body opens its own transaction through _Txn.run for clearing the values and
        // deleting.
        _Txn.run(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            CustomFieldPrototypeImpl.clearValuesAndDelete(field);
          }
        });
      }
    }, "Delete prototype " + ((String) PrimitiveAssociationSemantics.get(field, "name", String.class, null)), field);
    // 202 Accepted is returned at once, so the prototype may still exist when the client receives
    // it.
    return Response.status(Response.Status.ACCEPTED).build();
  }

  // Null-safe inequality: null against null gives false, and "a" against null gives true.
  private static boolean notEquals(Object value, Object other) {
    return value != null ? !value.equals(other) : value != other;
  }
}

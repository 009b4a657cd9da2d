/*
 * Serves the REST endpoints for enumeration bundles and their values under
 * /admin/customfield/bundle, each call in one transaction. Every handler first requires a
 * logged-in user. Reads then require access to the named bundle, while writes require the
 * admin-or-create-project permission. getBundle and getField look entities up by name, and their
 * shouldExist flag lets one lookup serve two purposes: an existence check before reading, renaming
 * or deleting, and a duplicate check before creating or renaming. Entities go out as
 * EnumFieldBundleRef, EnumFieldBundleBean or EnumFieldBean, and writes answer through
 * ResponseUtil's created, updated or deleted responses.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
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

import jetbrains.charisma.customfields.complex.common.LocalizableFieldImpl;
import jetbrains.charisma.customfields.complex.common.RequireBundleIsAccessibleSecurityConstraint;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.smartadmin.rest.RequireAdminOrCreateProjectPermissionSecurityConstraint;
import jetbrains.charisma.smartadmin.rest.ResponseUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.provider.exception.BadRequestException;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.url.UrlUtil;

@Path("/admin/customfield/bundle")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@Transactional
public class AdminCustomfieldBundleResource implements Resource {
    
  @GET
  public List<EnumFieldBundleRef> get() {
    IsLoggedInSecurityConstraint.check();
    
    // Lists every EnumFieldsBundle the current user may read, as name-and-URL refs; bundles that
    // are not readable are left out of the list rather than causing an error.
    return ListSequence.fromListWithValues(new ArrayList<EnumFieldBundleRef>(), Sequence.fromIterable(QueryOperations.queryGetAll("EnumFieldsBundle")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((BundleImpl) DnqUtils.getPersistentClassInstance(it, "Bundle")).isReadAccessible(it);
      }
    }).select(new ISelector<Entity, EnumFieldBundleRef>() {
      public EnumFieldBundleRef select(Entity it) {
        return new EnumFieldBundleRef(it);
      }
    }));
  }

  @GET
  @Path("/{bundleName}")
  public EnumFieldBundleBean get_BundleName(@PathParam("bundleName") String bundleName) {
    IsLoggedInSecurityConstraint.check();
    RequireBundleIsAccessibleSecurityConstraint.check(bundleName);
    return new EnumFieldBundleBean(this.getBundle(bundleName, true));
  }

  @PUT
  @Consumes("application/xml")
  public Response put(EnumFieldBundleBean bundle) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
    // Called with shouldExist false and its result ignored, this is only the assertExist check
    // against an existing bundle of this name.
    this.getBundle(bundle.getName(), false);
    final Entity enumBundle = EnumFieldsBundleImpl.constructor(bundle.getName());
    // Ordinals follow the order of values in the request body: values a, b, c get 0, 1, 2. The
    // counter is wrapped because the anonymous visitor cannot assign to a local variable.
    final Wrappers._int cnt = new Wrappers._int(0);
    ListSequence.fromList(bundle.getValue()).visitAll(new IVisitor<EnumFieldBean>() {
      public void visit(EnumFieldBean it) {
        Entity field = EnumFieldImpl.constructor(cnt.value++, it.getValue(), enumBundle);
        PrimitiveAssociationSemantics.set(field, "description", it.getDescription(), String.class);
        // A missing colorIndex is stored as 0, which EnumFieldBean later reports back as no color
        // index.
        PrimitiveAssociationSemantics.set(field, "colorIndex", (it.getColorIndex() != null ? it.getColorIndex() : 0), Integer.class);
      }
    });
    return ResponseUtil.created(((EnumFieldsBundleImpl) DnqUtils.getPersistentClassInstance(enumBundle, "EnumFieldsBundle")).getRestUrl(enumBundle));
  }

  @POST
  @Path("/{bundleName}")
  public Response post_BundleName(@PathParam("bundleName") String bundleName, @QueryParam("newName") String newName) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
    Entity bundle = this.getBundle(bundleName, true);
    ResponseUtil.isRequired("newName", newName);
    String oldName = (String) PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
    // The duplicate lookup runs only when the name really changes; for a rename to the same name
    // the shouldExist-false lookup would otherwise find the bundle itself.
    if (notEqualBundleName(newName, oldName)) {
      this.getBundle(newName, false);
      PrimitiveAssociationSemantics.set(bundle, "name", newName, String.class);
    }
    // oldName is read before the rename so the response can report both the previous and the
    // requested name, while the URL is built afterwards from the current name.
    return ResponseUtil.updated(((EnumFieldsBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "EnumFieldsBundle")).getRestUrl(bundle), oldName, newName);
  }
  
  @DELETE
  @Path("/{bundleName}")
  public Response delete_BundleName(@PathParam("bundleName") String bundleName) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
    return ResponseUtil.deleted(this.getBundle(bundleName, true));
  }

  @GET
  @Path("/{bundleName}/{fieldValue}")
  public EnumFieldBean get_BundleNameFieldValue(@PathParam("bundleName") String bundleName, @PathParam("fieldValue") String fieldValue) {
    IsLoggedInSecurityConstraint.check();
    RequireBundleIsAccessibleSecurityConstraint.check(bundleName);
    return new EnumFieldBean(this.getField(this.getBundle(bundleName, true), fieldValue, true));
  }

  @PUT
  @Path("/{bundleName}/{fieldValue}")
  @Consumes({"application/xml", "text/plain"})
  public Response put_BundleNameFieldValue(@PathParam("bundleName") String bundleName, @PathParam("fieldValue") String fieldValue, @QueryParam("description") String description, @QueryParam("colorIndex") Integer colorIndex) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
    Entity bundle = this.getBundle(bundleName, true);
    // Checked with shouldExist false so that an existing value of the same name in this bundle is
    // caught before a new one is made.
    this.getField(bundle, fieldValue, false);
    // The new value's ordinal is the bundle's current child count, so it comes after the existing
    // ones: a bundle with four values gives the new one ordinal 4.
    Entity field = EnumFieldImpl.constructor((int) AssociationSemantics.getToManySize(bundle, "children"), fieldValue, bundle);
    PrimitiveAssociationSemantics.set(field, "description", description, String.class);
    PrimitiveAssociationSemantics.set(field, "colorIndex", (colorIndex != null ? colorIndex : 0), Integer.class);
    return ResponseUtil.created(this.getUrl(field));
  }

  @POST
  @Path("/{bundleName}/{fieldValue}")
  public Response post_BundleNameFieldValue(@PathParam("bundleName") String bundleName, @PathParam("fieldValue") String fieldValue, @QueryParam("newValue") String newValue, @QueryParam("description") String description, @QueryParam("localizedName") String localizedName, @QueryParam("colorIndex") Integer colorIndex) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
    Entity bundle = this.getBundle(bundleName, true);
    Entity field = this.getField(bundle, fieldValue, true);
    // localizedName is applied only when non-empty, and then only if the field reports it can be
    // localized; otherwise the request fails with BadRequestException before any property is
    // changed.
    if (localizedName != null && localizedName.length() > 0) {
      if (!((LocalizableFieldImpl) DnqUtils.getPersistentClassInstance(field, "LocalizableField")).canBeLocalized(field)) {
        throw new BadRequestException("Field can\'t be localized");
      }
      PrimitiveAssociationSemantics.set(field, "localizedName", localizedName, String.class);
    }
    // description and colorIndex change only when supplied; an empty description string is still
    // written, and colorIndex 0 is stored as given.
    if (description != null) {
      PrimitiveAssociationSemantics.set(field, "description", description, String.class);
    }
    if (colorIndex != null) {
      PrimitiveAssociationSemantics.set(field, "colorIndex", colorIndex, Integer.class);
    }
    String oldValue = (String) PrimitiveAssociationSemantics.get(field, "name", String.class, null);
    // Renaming needs a non-empty newValue that differs from the current name; the duplicate lookup
    // is skipped when the names are equal, since it would find this very field.
    if (newValue != null && newValue.length() > 0 && notEqualValueName(newValue, oldValue)) {
      this.getField(bundle, newValue, false);
      PrimitiveAssociationSemantics.set(field, "name", newValue, String.class);
    }
    // The response carries newValue as given, even when it was empty or unchanged and no rename
    // took place.
    return ResponseUtil.updated(this.getUrl(field), oldValue, newValue);
  }

  @DELETE
  @Path("/{bundleName}/{fieldValue}")
  public Response delete_BundleNameFieldValue(@PathParam("bundleName") String bundleName, @PathParam("fieldValue") String fieldValue) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
    return ResponseUtil.deleted(this.getField(this.getBundle(bundleName, true), fieldValue, true));
  }

  private Entity getBundle(String bundleName, boolean shouldExist) {
    // Takes the first EnumFieldsBundle whose name matches; the result and the shouldExist flag go
    // to ResponseUtil.assertExist, where true asks for a match and false for none.
    Entity bundle = QueryOperations.getFirst(QueryOperations.query(null, "EnumFieldsBundle", new PropertyEqual("name", bundleName)));
    ResponseUtil.assertExist("Enum bundle", bundle, bundleName, shouldExist);
    return bundle;
  }

  private Entity getField(Entity bundle, String fieldValue, boolean shouldExist) {
    // Searches only this bundle's children, so a value of the same name in another bundle does not
    // match; the hit is cast to EnumField.
    Entity field = DnqUtils.cast(QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(bundle, "children"), "Field", new PropertyEqual("name", fieldValue))), "EnumField");
    ResponseUtil.assertExist("Enum bundle value", field, fieldValue, shouldExist);
    return field;
  }

  private UrlUtil.Url getUrl(Entity field) {
    // Builds /admin/customfield/bundle/{bundle name}/{value name} from the entity's current names,
    // so after a rename it already points at the new name.
    return UrlUtil.getRestPathUri(new String[]{"admin", "customfield", "bundle"}).addPathElements(
      new String[]{(String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "bundle"), "name", String.class, null), (String) PrimitiveAssociationSemantics.get(field, "name", String.class, null)}
    ).addQueryParameters(new QueryParameter[0]);
  }

  private static boolean notEqualBundleName(Object newName, Object oldName) {
    // Null-tolerant inequality: two nulls count as equal, and null against a non-null counts as
    // different.
    return newName != null ? !newName.equals(oldName) : newName != oldName;
  }

  private static boolean notEqualValueName(Object newValue, Object oldValue) {
    // Same null-tolerant comparison as notEqualBundleName, used for value names.
    return newValue != null ? !newValue.equals(oldValue) : newValue != oldValue;
  }
}

/*
 * Serves owned-field bundles and their fields over REST under /admin/customfield/ownedFieldBundle,
 * in XML or JSON. Every endpoint first checks that the caller is logged in. Reads then check
 * bundle access, and writes check for admin or create-project permission. Entities are found
 * through getBundle, getOwnedField and getUser, and each of these passes its result to
 * ResponseUtil.assertExist. Reads wrap entities in OwnedFieldBundleRef, OwnedFieldBundleBean or
 * OwnedFieldBean. Writes build entities through the OwnedFieldBundleImpl and OwnedFieldImpl
 * constructors and answer with ResponseUtil's created, updated or deleted responses.
 */
package jetbrains.charisma.customfields.complex.ownedEnum;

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

import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.customfields.complex.common.RequireBundleIsAccessibleSecurityConstraint;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.smartadmin.rest.RequireAdminOrCreateProjectPermissionSecurityConstraint;
import jetbrains.charisma.smartadmin.rest.ResponseUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.url.UrlUtil;

@Path("/admin/customfield/ownedFieldBundle")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@Transactional
public class AdminCustomfieldOwnedFieldBundleResource implements Resource {
  public AdminCustomfieldOwnedFieldBundleResource() {
  }

  @GET
  public List<OwnedFieldBundleRef> get() {
    IsLoggedInSecurityConstraint.check();
    return ListSequence.fromListWithValues(new ArrayList<OwnedFieldBundleRef>(), Sequence.fromIterable(QueryOperations.<Entity>queryGetAll("OwnedFieldBundle")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((BundleImpl) DnqUtils.<BundleImpl>getPersistentClassInstance(it, "Bundle")).isReadAccessible(it);
      }
    }).select(new ISelector<Entity, OwnedFieldBundleRef>() {
      public OwnedFieldBundleRef select(Entity it) {
        return new OwnedFieldBundleRef(it);
      }
    }));
  }

  @GET
  @Path("/{bundleName}")
  public OwnedFieldBundleBean get_BundleName(@PathParam("bundleName") String bundleName) {
    IsLoggedInSecurityConstraint.check();
    RequireBundleIsAccessibleSecurityConstraint.check(bundleName);
    return new OwnedFieldBundleBean(getBundle(bundleName, true));
  }

  @PUT
  @Consumes("application/xml")
  public Response put(OwnedFieldBundleBean bundleBean) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
    getBundle(bundleBean.getName(), false);
    Entity bundle = OwnedFieldBundleImpl.constructor(bundleBean.getName());
    int ord = 0;
    ListSequence.fromList(bundleBean.getOwnedField()).visitAll(new IVisitor<OwnedFieldBean>() {
      public void visit(OwnedFieldBean bean) {
        // Each field from the body is built with ordinal 0 and attached to the new bundle. A null
        // owner login leaves the owner null, because getUser returns null for null.
        Entity of = OwnedFieldImpl.constructor(bundle, bean.getValue(), 0);
        DirectedAssociationSemantics.setToOne(of, "owner", getUser(bean.getOwner()));
        PrimitiveAssociationSemantics.set(of, "description", bean.getDescription(), String.class);
        Integer cInd = bean.getColorIndex();
        // A missing colour index is stored as 0, and OwnedFieldBean reads 0 back as null, so the
        // field shows no colorIndex attribute.
        PrimitiveAssociationSemantics.set(of, "colorIndex", (cInd == null ? 0 : cInd), Integer.class);
      }
    });
    return ResponseUtil.created(((OwnedFieldBundleImpl) DnqUtils.<OwnedFieldBundleImpl>getPersistentClassInstance(bundle, "OwnedFieldBundle")).getRestUrl(bundle));
  }

  @POST
  @Path("/{bundleName}")
  public Response post_BundleName(@PathParam("bundleName") String bundleName, @QueryParam("newName") String newName) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
    Entity bundle = getBundle(bundleName, true);
    ResponseUtil.isRequired("newName", newName);
    String oldName = (String) PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
    // Null-safe inequality, so a bundle whose stored name is null still compares correctly. For
    // example, ("a", null) is true and ("a", "a") is false.
    if (notEqualsBundleName(newName, oldName)) {
      getBundle(newName, false);
      PrimitiveAssociationSemantics.set(bundle, "name", newName, String.class);
    }
    return ResponseUtil.updated(((OwnedFieldBundleImpl) DnqUtils.<OwnedFieldBundleImpl>getPersistentClassInstance(bundle, "OwnedFieldBundle")).getRestUrl(bundle), oldName, newName);
  }

  @DELETE
  @Path("/{bundleName}")
  public Response delete_BundleName(@PathParam("bundleName") String bundleName) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
    return ResponseUtil.deleted(getBundle(bundleName, true));
  }

  @GET
  @Path("/{bundleName}/{fieldName}")
  public OwnedFieldBean get_BundleNameFieldName(@PathParam("bundleName") String bundleName, @PathParam("fieldName") String fieldName) {
    IsLoggedInSecurityConstraint.check();
    RequireBundleIsAccessibleSecurityConstraint.check(bundleName);
    return new OwnedFieldBean(getOwnedField(getBundle(bundleName, true), fieldName, true));
  }

  @PUT
  @Path("/{bundleName}/{fieldName}")
  public Response put_BundleNameFieldName(@PathParam("bundleName") String bundleName, @PathParam("fieldName") String fieldName, @QueryParam("description") String description, @QueryParam("colorIndex") Integer colorIndex, @QueryParam("login") String login) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
    Entity bundle = getBundle(bundleName, true);
    getOwnedField(bundle, fieldName, false);
    Entity field = OwnedFieldImpl.constructor(bundle, fieldName, ((FieldBundleImpl) DnqUtils.<FieldBundleImpl>getPersistentClassInstance(bundle, "FieldBundle")).getHighestOrdinal(bundle) + 1);
    // The owner is set only when a login is given. A login that matches no user goes through
    // getUser's existence check.
    if (login != null) {
      DirectedAssociationSemantics.setToOne(field, "owner", getUser(login));
    }
    // The description is always written, even when the parameter is null.
    PrimitiveAssociationSemantics.set(field, "description", description, String.class);
    if (colorIndex != null) {
      PrimitiveAssociationSemantics.set(field, "colorIndex", colorIndex, Integer.class);
    }
    return ResponseUtil.created(getUrl(field));
  }

  @POST
  @Path("/{bundleName}/{fieldName}")
  public Response post_BundleNameFieldName(@PathParam("bundleName") String bundleName, @PathParam("fieldName") String fieldName, @QueryParam("newName") String newName, @QueryParam("description") String description, @QueryParam("colorIndex") Integer colorIndex, @QueryParam("newOwner") String newOwner) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
    Entity bundle = getBundle(bundleName, true);
    Entity field = getOwnedField(bundle, fieldName, true);
    if (newOwner != null) {
      DirectedAssociationSemantics.setToOne(field, "owner", getUser(newOwner));
    }
    String oldName = (String) PrimitiveAssociationSemantics.get(field, "name", String.class, null);
    // A null or empty newName means no rename. A different name must be unused among the fields of
    // the same bundle.
    if (newName != null && newName.length() > 0) {
      if (notEqualsFieldName(oldName, newName)) {
        getOwnedField(bundle, newName, false);
        PrimitiveAssociationSemantics.set(field, "name", newName, String.class);
      }
    }
    if (description != null) {
      PrimitiveAssociationSemantics.set(field, "description", description, String.class);
    }
    if (colorIndex != null) {
      PrimitiveAssociationSemantics.set(field, "colorIndex", colorIndex, Integer.class);
    }
    // oldName is read before the rename. newName is echoed as given, even when it was null or
    // empty.
    return ResponseUtil.updated(getUrl(field), oldName, newName);
  }

  @DELETE
  @Path("/{bundleName}/{fieldName}")
  public Response delete_BundleNameFieldName(@PathParam("bundleName") String bundleName, @PathParam("fieldName") String fieldName) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
    // The bundle and the field must both exist before ResponseUtil.deleted receives the field.
    return ResponseUtil.deleted(getOwnedField(getBundle(bundleName, true), fieldName, true));
  }

  // Takes the first bundle whose name matches. shouldExist tells assertExist whether a missing
  // bundle or a found one is the case to report.
  private Entity getBundle(String bundleName, boolean shouldExist) {
    Entity bundle = QueryOperations.<Entity>getFirst(QueryOperations.query(null, "OwnedFieldBundle", new PropertyEqual("name", bundleName)));
    ResponseUtil.assertExist("Owned field bundle", bundle, bundleName, shouldExist);
    return bundle;
  }

  // A null login gives a null owner with no query. Any other login must match a user's login
  // property.
  private Entity getUser(String name) {
    if (name == null) {
      return null;
    }
    Entity user = QueryOperations.<Entity>getFirst(QueryOperations.query(null, "User", new PropertyEqual("login", name)));
    // Unlike the other lookups, a user must always exist here.
    ResponseUtil.assertExist("Field owner", user, name, true);
    return user;
  }

  // The query is limited to this bundle's elements, so the same field name may appear in different
  // bundles.
  private Entity getOwnedField(Entity bundle, String fieldName, boolean shouldExist) {
    Entity field = QueryOperations.<Entity>getFirst(QueryOperations.query(((OwnedFieldBundleImpl) DnqUtils.<OwnedFieldBundleImpl>getPersistentClassInstance(bundle, "OwnedFieldBundle")).getElements(bundle), "OwnedField", new PropertyEqual("name", fieldName)));
    ResponseUtil.assertExist("Owned field", field, fieldName, shouldExist);
    return field;
  }

  // Builds the field URL as the bundle URL plus the field name. For example, bundle "Backend" and
  // field "Core" give admin/customfield/ownedFieldBundle/Backend/Core, with no query parameters.
  private UrlUtil.Url getUrl(Entity field) {
    return UrlUtil.getRestPathUri(new String[]{"admin", "customfield", "ownedFieldBundle"}).addPathElements(new String[]{(String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "bundle"), "name", String.class, null), (String) PrimitiveAssociationSemantics.get(field, "name", String.class, null)}).addQueryParameters(new QueryParameter[0]);
  }

  private static boolean notEqualsBundleName(Object a, Object b) {
    return (a != null ? !a.equals(b) : a != b);
  }

  // The same null-safe test as for bundle names. The test is symmetric, so the (oldName, newName)
  // argument order does not matter.
  private static boolean notEqualsFieldName(Object a, Object b) {
    return (a != null ? !a.equals(b) : a != b);
  }
}

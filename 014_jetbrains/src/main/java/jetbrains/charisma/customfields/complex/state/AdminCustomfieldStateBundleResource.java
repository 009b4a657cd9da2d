/*
 * REST resource under /admin/customfield/stateBundle that lists, reads, creates, renames and
 * deletes state bundles and the states inside them, answering in XML or JSON through
 * StateBundleRef, StateBundleBean and StateBean. Every handler first checks that the caller is
 * logged in. Reads then check bundle accessibility, and writes check admin-or-create-project
 * permission. Lookups go through getBundle and getState: their shouldExist flag is true for plain
 * lookups and false for pre-checks before creating or renaming, with ResponseUtil.assertExist
 * deciding the outcome. Create and update responses carry URLs from getRestUrl or getUrl.
 */
package jetbrains.charisma.customfields.complex.state;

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

import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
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

@Path("/admin/customfield/stateBundle")
@Transactional
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
public class AdminCustomfieldStateBundleResource implements Resource {

  // Lists every "StatesBundle" entity as a name-plus-URL reference. Bundles that fail
  // isReadAccessible are silently left out rather than rejected.
  @GET
  public List<StateBundleRef> get() {
    IsLoggedInSecurityConstraint.check();

    return ListSequence.fromListWithValues(new ArrayList<StateBundleRef>(), Sequence.fromIterable(QueryOperations.queryGetAll("StatesBundle")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((BundleImpl) DnqUtils.getPersistentClassInstance(it, "Bundle")).isReadAccessible(it);
      }
    }).select(new ISelector<Entity, StateBundleRef>() {
      public StateBundleRef select(Entity it) {
        return new StateBundleRef(it);
      }
    }));
  }

  @GET
  @Path("/{bundleName}")
  public StateBundleBean get_BundleName(@PathParam("bundleName") final String bundleName) {
    IsLoggedInSecurityConstraint.check();

    RequireBundleIsAccessibleSecurityConstraint.check(bundleName);

    return new StateBundleBean(this.getBundle(bundleName, true));
  }

  // Creates a bundle and all its states from one request body. The bundle-name check with
  // shouldExist false runs before construction, and the lookup result itself is ignored.
  @PUT
  @Consumes("application/xml")
  public Response put(final StateBundleBean bundleBean) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();

    final String bundleName = bundleBean.getName();
    this.getBundle(bundleName, false);
    final Entity bundle = StatesBundleImpl.constructor(bundleName);

    // Counter shared with the visitor, so states get ordinals in request order; for example, three
    // states become ordinals 0, 1 and 2.
    final Wrappers._int cnt = new Wrappers._int(0);
    ListSequence.fromList(bundleBean.getState()).visitAll(new IVisitor<StateBean>() {
      public void visit(StateBean it) {
        Entity state = StateImpl.constructor(bundle, it.getValue(), cnt.value++);
        PrimitiveAssociationSemantics.set(state, "isResolved", it.getIsResolved(), Boolean.class);
        PrimitiveAssociationSemantics.set(state, "description", it.getDescription(), String.class);
        // A missing colorIndex is stored as 0. StateBean turns 0 back into null when reading, so a
        // state created without a color reads back with no colorIndex attribute.
        Integer cInd = it.getColorIndex();
        PrimitiveAssociationSemantics.set(state, "colorIndex", cInd == null ? 0 : cInd, Integer.class);
      }
    });

    return ResponseUtil.created(((StatesBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "StatesBundle")).getRestUrl(bundle));
  }

  // Renames a bundle. The bundle is looked up before newName is validated, so an unknown bundle is
  // reported ahead of a missing newName.
  @POST
  @Path("/{bundleName}")
  public Response post_BundleName(@PathParam("bundleName") final String bundleName, @QueryParam("newName") final String newName) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();

    final Entity bundle = this.getBundle(bundleName, true);
    ResponseUtil.isRequired("newName", newName);

    // oldName is read before any change so the response can report both names. When the two names
    // are equal, the name check and the update are both skipped.
    final String oldName = (String) PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
    if (notEqualsBundleName(newName, oldName)) {
      this.getBundle(newName, false);
      PrimitiveAssociationSemantics.set(bundle, "name", newName, String.class);
    }

    return ResponseUtil.updated(((StatesBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "StatesBundle")).getRestUrl(bundle), oldName, newName);
  }

  @DELETE
  @Path("/{bundleName}")
  public Response delete_BundleName(@PathParam("bundleName") String bundleName) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();

    return ResponseUtil.deleted(this.getBundle(bundleName, true));
  }

  @GET
  @Path("/{bundleName}/{stateName}")
  public StateBean get_BundleNameStateName(@PathParam("bundleName") final String bundleName, @PathParam("stateName") final String stateName) {
    IsLoggedInSecurityConstraint.check();

    RequireBundleIsAccessibleSecurityConstraint.check(bundleName);

    return new StateBean(this.getState(this.getBundle(bundleName, true), stateName, true));
  }

  // Adds one state to an existing bundle, after the getState pre-check with shouldExist false on
  // the requested name.
  @PUT
  @Path("/{bundleName}/{stateName}")
  public Response put_BundleNameStateName(@PathParam("bundleName") final String bundleName, @PathParam("stateName") final String stateName, @QueryParam("isResolved") final boolean isResolved, @QueryParam("description") final String description, @QueryParam("colorIndex") final Integer colorIndex) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();

    final Entity bundle = this.getBundle(bundleName, true);
    this.getState(bundle, stateName, false);
    // The new state goes after the current last one; for example, if getHighestOrdinal returns 4,
    // the ordinal is 5.
    final Entity state = StateImpl.constructor(bundle, stateName, ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "FieldBundle")).getHighestOrdinal(bundle) + 1);

    PrimitiveAssociationSemantics.set(state, "isResolved", isResolved, Boolean.class);
    PrimitiveAssociationSemantics.set(state, "description", description, String.class);
    // Unlike the bulk PUT, a missing colorIndex leaves the property unset instead of writing 0.
    if (colorIndex != null) {
      PrimitiveAssociationSemantics.set(state, "colorIndex", colorIndex, Integer.class);
    }

    return ResponseUtil.created(this.getUrl(state));
  }

  // Partially updates a state: each optional parameter changes its property only when supplied, so
  // omitted ones keep their stored values. An empty localizedName or newName counts as omitted,
  // while an empty description is still written.
  @POST
  @Path("/{bundleName}/{stateName}")
  public Response post_BundleNameStateName(@PathParam("bundleName") final String bundleName, @PathParam("stateName") final String stateName, @QueryParam("newName") final String newName, @QueryParam("isResolved") final Boolean isResolved, @QueryParam("localizedName") final String localizedName, @QueryParam("description") final String description, @QueryParam("colorIndex") final Integer colorIndex) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();

    final Entity bundle = this.getBundle(bundleName, true);
    final Entity field = this.getState(bundle, stateName, true);

    // A non-empty localizedName is rejected with a BadRequestException unless the field reports
    // that it can be localized.
    if (localizedName != null && localizedName.length() > 0) {
      if (!((LocalizableFieldImpl) DnqUtils.getPersistentClassInstance(field, "LocalizableField")).canBeLocalized(field)) {
        throw new BadRequestException("Field is not localized");
      }
      PrimitiveAssociationSemantics.set(field, "localizedName", localizedName, String.class);
    }
    if (isResolved != null) {
      PrimitiveAssociationSemantics.set(field, "isResolved", isResolved, Boolean.class);
    }
    if (description != null) {
      PrimitiveAssociationSemantics.set(field, "description", description, String.class);
    }

    String oldName = (String) PrimitiveAssociationSemantics.get(field, "name", String.class, null);
    // The rename runs only for a non-empty name that differs from the stored one. The new name
    // first passes the shouldExist false check within the same bundle.
    if (newName != null && newName.length() > 0 && notEqualsStateName(newName, oldName)) {
      this.getState(bundle, newName, false);
      PrimitiveAssociationSemantics.set(field, "name", newName, String.class);
    }

    if (colorIndex != null) {
      PrimitiveAssociationSemantics.set(field, "colorIndex", colorIndex, Integer.class);
    }

    // newName is passed as given, so it may be null or equal to oldName when no rename took place.
    return ResponseUtil.updated(this.getUrl(field), oldName, newName);
  }

  @DELETE
  @Path("/{bundleName}/{stateName}")
  public Response delete_BundleNameStateName(@PathParam("bundleName") final String bundleName, @PathParam("stateName") final String stateName) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();

    return ResponseUtil.deleted(this.getState(this.getBundle(bundleName, true), stateName, true));
  }

  // Returns the first "StatesBundle" whose name equals bundleName. With shouldExist true,
  // assertExist handles a missing bundle; with false, the call is a pre-check before a name is
  // taken.
  private Entity getBundle(final String bundleName, final boolean shouldExist) {
    Entity bundle = QueryOperations.getFirst(QueryOperations.query(null, "StatesBundle", new PropertyEqual("name", bundleName)));
    ResponseUtil.assertExist("State bundle", bundle, bundleName, shouldExist);
    return bundle;
  }

  private Entity getState(final Entity bundle, final String stateName, final boolean shouldExist) {
    // Searches only this bundle's "children" for a Field with that name, so equal state names in
    // different bundles do not collide. The match is cast to "State".
    Entity field = DnqUtils.cast(QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(bundle, "children"), "Field", new PropertyEqual("name", stateName))), "State");
    ResponseUtil.assertExist("State", field, stateName, shouldExist);
    return field;
  }

  // Builds admin/customfield/stateBundle/{bundle name}/{state name} with no query parameters,
  // taking the bundle name through the state's "bundle" link.
  private UrlUtil.Url getUrl(final Entity state) {
    return UrlUtil.getRestPathUri(new String[]{"admin", "customfield", "stateBundle"}).addPathElements(new String[]{(String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(state, "bundle"), "name", String.class, null), (String) PrimitiveAssociationSemantics.get(state, "name", String.class, null)}).addQueryParameters(new QueryParameter[0]);
  }

  // Null-safe inequality: two nulls count as equal, one null against a value counts as unequal,
  // and otherwise equals decides. For example, ("A", null) gives true and (null, null) gives
  // false.
  private static boolean notEqualsBundleName(Object left, Object right) {
    return left != null ? !left.equals(right) : left != right;
  }

  private static boolean notEqualsStateName(Object left, Object right) {
    return left != null ? !left.equals(right) : left != right;
  }
}

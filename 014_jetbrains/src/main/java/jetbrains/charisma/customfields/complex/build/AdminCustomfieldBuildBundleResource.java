/*
 * Serves REST calls under /admin/customfield/buildBundle that list, read, create, rename and
 * delete build bundles and the builds inside them. Each handler first requires a logged-in user.
 * The single-bundle and single-build reads then require that the named bundle be accessible, while
 * every write requires admin or create-project permission. Handlers find entities by name through
 * getBundle and getBuild, whose shouldExist flag makes the lookup either an existence check or a
 * name-is-free check. Writes answer through ResponseUtil's created, updated and deleted responses,
 * and the class carries the REST runtime's @Transactional filter.
 */
package jetbrains.charisma.customfields.complex.build;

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

import jetbrains.charisma.customfields.complex.common.RequireBundleIsAccessibleSecurityConstraint;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.smartadmin.rest.RequireAdminOrCreateProjectPermissionSecurityConstraint;
import jetbrains.charisma.smartadmin.rest.ResponseUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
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

import org.joda.time.DateTimeFieldType;

import webr.framework.url.UrlUtil;

@Path("/admin/customfield/buildBundle")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@Transactional
public class AdminCustomfieldBuildBundleResource implements Resource {

  // Lists every BuildsBundle entity but keeps only those whose Bundle persistent class reports
  // them read-accessible, then wraps each in a BuildBundleRef and copies the result into a new
  // ArrayList. Only the login check runs here, because access is decided per bundle by the filter.
  @GET
  public List<BuildBundleRef> get() {
    IsLoggedInSecurityConstraint.check();
    return ListSequence.fromListWithValues(new ArrayList<BuildBundleRef>(), Sequence.fromIterable(QueryOperations.queryGetAll("BuildsBundle")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((BundleImpl) DnqUtils.getPersistentClassInstance(it, "Bundle")).isReadAccessible(it);
      }
    }).select(new ISelector<Entity, BuildBundleRef>() {
      public BuildBundleRef select(Entity it) {
        return new BuildBundleRef(it);
      }
    }));
  }

  @GET
  @Path("/{bundleName}")
  public BuildBundleBean get_BundleName(@PathParam(value = "bundleName") String bundleName) {
    IsLoggedInSecurityConstraint.check();
    RequireBundleIsAccessibleSecurityConstraint.check(bundleName);

    // Passing true makes getBundle fail through assertExist when no bundle has this name, so the
    // bean is never built from null.
    return new BuildBundleBean(getBundle(bundleName, true));
  }

  @PUT
  @Consumes("application/xml")
  public Response put(BuildBundleBean bundleBean) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();

    // The lookup runs with shouldExist false and its result is discarded. It only checks that no
    // bundle already uses the name before a new one is constructed.
    getBundle(bundleBean.getName(), false);

    final Entity bundle = BuildsBundleImpl.constructor(bundleBean.getName());
    // An anonymous visitor cannot assign a local variable, so the counter lives in a mutable
    // wrapper. It supplies the first constructor argument in list order: 0 for the first build
    // bean, 1 for the second, and so on.
    final Wrappers._int cnt = new Wrappers._int(0);
    ListSequence.fromList(bundleBean.getBuild()).visitAll(new IVisitor<BuildBean>() {
      public void visit(BuildBean buildBean) {
        Entity build = BuildImpl.constructor(cnt.value++, buildBean.getValue(), bundle);
        PrimitiveAssociationSemantics.set(build, "assembleDate", buildBean.getAssembleDate());
        PrimitiveAssociationSemantics.set(build, "description", buildBean.getDescription(), String.class);
        final Integer cInd = buildBean.getColorIndex();
        // A missing color index is stored as 0, so every build created here has a non-null
        // colorIndex.
        PrimitiveAssociationSemantics.set(build, "colorIndex", Integer.valueOf(cInd == null ? 0 : cInd.intValue()), Integer.class);
      }
    });
    // The Created response points at the new bundle's own REST URL as computed by
    // BuildsBundleImpl.
    return ResponseUtil.created(((BuildsBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "BuildsBundle")).getRestUrl(bundle));
  }

  @POST
  @Path("/{bundleName}")
  public Response post_BundleName(@PathParam(value = "bundleName") String bundleName, @QueryParam(value = "newName") String newName) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();

    Entity bundle = getBundle(bundleName, true);
    // newName is validated only after the bundle lookup, so an unknown bundle is reported before a
    // missing parameter.
    ResponseUtil.isRequired("newName", newName);
    String oldName = (String) PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
    // The free-name check runs only when the name actually changes. Renaming "A" to "A" would
    // otherwise find the bundle itself and be rejected as a duplicate.
    if (isNotSame(newName, oldName)) {
      getBundle(newName, false);
      PrimitiveAssociationSemantics.set(bundle, "name", newName, String.class);
    }
    // oldName was read before the set, so the update response can report both the previous and the
    // new name.
    return ResponseUtil.updated(((BuildsBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "BuildsBundle")).getRestUrl(bundle), oldName, newName);
  }

  @DELETE
  @Path("/{bundleName}")
  public Response delete_BundleName(@PathParam(value = "bundleName") String bundleName) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();

    // The bundle must exist; the entity itself is handed to ResponseUtil.deleted.
    return ResponseUtil.deleted(getBundle(bundleName, true));
  }

  @GET
  @Path("/{bundleName}/{buildName}")
  public BuildBean get_BundleNameBuildName(@PathParam(value = "bundleName") String bundleName, @PathParam(value = "buildName") String buildName) {
    IsLoggedInSecurityConstraint.check();
    RequireBundleIsAccessibleSecurityConstraint.check(bundleName);

    Entity bundle = getBundle(bundleName, true);

    return new BuildBean(getBuild(bundle, buildName, true));
  }

  @PUT
  @Path("/{bundleName}/{buildName}")
  public Response put_BundleNameBuildName(@PathParam(value = "bundleName") String bundleName, @PathParam(value = "buildName") String buildName, @QueryParam(value = "description") String description, @QueryParam(value = "colorIndex") Integer colorIndex, @QueryParam(value = "assembleDate") Long assembleDate) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();

    Entity bundle = getBundle(bundleName, true);
    getBuild(bundle, buildName, false);
    // The first argument is the bundle's current number of children, so the new build follows the
    // existing ones; a bundle with 3 builds gives the new one 3. The long size is narrowed to int.
    final Entity build = BuildImpl.constructor(((int) AssociationSemantics.getToManySize(bundle, "children")), buildName, bundle);
    // assembleDate and description are written even when the query omits them, leaving them null,
    // whereas colorIndex is only written when supplied.
    PrimitiveAssociationSemantics.set(build, "assembleDate", assembleDate);
    PrimitiveAssociationSemantics.set(build, "description", description, String.class);
    if (colorIndex != null) {
      PrimitiveAssociationSemantics.set(build, "colorIndex", colorIndex, Integer.class);
    }
    return ResponseUtil.created(getUrl(build));
  }

  @POST
  @Path("/{bundleName}/{buildName}")
  public Response post_BundleNameBuildName(@PathParam(value = "bundleName") String bundleName, @PathParam(value = "buildName") String buildName, @QueryParam(value = "newName") String newName, @QueryParam(value = "description") String description, @QueryParam(value = "colorIndex") Integer colorIndex, @QueryParam(value = "assembleDate") Long assembleDate) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();

    Entity bundle = getBundle(bundleName, true);
    Entity field = getBuild(bundle, buildName, true);
    // The assemble date is replaced only when the query supplied one, which this not-equal-to-null
    // comparison tests; otherwise the stored date is kept.
    if (DateTimeOperations.compare(assembleDate, CompareType.NE, null, DateTimeFieldType.millisOfSecond())) {
      PrimitiveAssociationSemantics.set(field, "assembleDate", assembleDate);
    }
    String oldName = (String) PrimitiveAssociationSemantics.get(field, "name", String.class, null);
    // A null or empty newName means no rename. A changed name must also be free among this
    // bundle's builds, checked with shouldExist false before the set.
    if (newName != null && newName.length() > 0 && isNotSameName(oldName, newName)) {
      getBuild(bundle, newName, false);
      PrimitiveAssociationSemantics.set(field, "name", newName, String.class);
    }
    if (description != null) {
      PrimitiveAssociationSemantics.set(field, "description", description, String.class);
    }
    if (colorIndex != null) {
      PrimitiveAssociationSemantics.set(field, "colorIndex", colorIndex, Integer.class);
    }
    // The response reports oldName together with the raw newName parameter, even when no rename
    // took place.
    return ResponseUtil.updated(getUrl(field), oldName, newName);
  }

  @DELETE
  @Path("/{bundleName}/{buildName}")
  public Response delete_BundleNameBuildName(@PathParam(value = "bundleName") String bundleName, @PathParam(value = "buildName") String buildName) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();

    Entity bundle = getBundle(bundleName, true);
    Entity field = getBuild(bundle, buildName, true);
    return ResponseUtil.deleted(field);
  }

  // Searches only the given bundle's elements for a Build with this name, so build names are
  // scoped to their bundle. getFirst returns the first match or null, and assertExist then
  // enforces the expected presence or absence.
  private Entity getBuild(Entity bundle, String buildName, boolean shouldExist) {
    Entity field = QueryOperations.getFirst(QueryOperations.query(((BuildsBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "BuildsBundle")).getElements(bundle), "Build", new PropertyEqual("name", buildName)));
    ResponseUtil.assertExist("Build", field, buildName, shouldExist);
    return field;
  }

  private UrlUtil.Url getUrl(Entity build) {
    // Builds /admin/customfield/buildBundle/{bundle name}/{build name}, reading the bundle name
    // through the build's "bundle" link, with an empty query part.
    return UrlUtil.getRestPathUri(new String[]{"admin", "customfield", "buildBundle"}).addPathElements(new String[]{(String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(build, "bundle"), "name", String.class, null), (String) PrimitiveAssociationSemantics.get(build, "name", String.class, null)}).addQueryParameters(new QueryParameter[0]);
  }

  private Entity getBundle(String bundleName, boolean shouldExist) {
    // A null source makes the query run over all BuildsBundle entities, so bundle names are
    // checked across the whole store rather than within any project.
    Entity bundle = QueryOperations.getFirst(QueryOperations.query(null, "BuildsBundle", new PropertyEqual("name", bundleName)));
    ResponseUtil.assertExist("Build bundle", bundle, bundleName, shouldExist);
    return bundle;
  }

  // Null-tolerant inequality: two nulls count as the same, ("a", "a") gives false and (null, "a")
  // gives true.
  private static boolean isNotSame(Object first, Object second) {
    return (first != null ? !first.equals(second) : first != second);
  }

  // Same null-tolerant comparison as isNotSame; the build rename calls it with the old name first.
  private static boolean isNotSameName(Object first, Object second) {
    return (first != null ? !first.equals(second) : first != second);
  }
}

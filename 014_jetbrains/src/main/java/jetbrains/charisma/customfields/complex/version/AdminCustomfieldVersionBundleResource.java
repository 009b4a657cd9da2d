/*
 * Serves the REST API under /admin/customfield/versionBundle for version bundles and the versions
 * inside them: listing, reading, creating, renaming and deleting bundles, plus creating, updating,
 * reading and deleting single versions. Every endpoint first requires a logged-in user, then
 * either bundle accessibility (reads) or admin or create-project permission (writes). All name
 * lookups go through getBundle and getVersion, whose shouldExist flag makes
 * ResponseUtil.assertExist demand either that the name exists or that it is still free. Creation
 * and rename paths call them with false before writing, so a name is checked for duplicates before
 * any entity is constructed or renamed.
 */
package jetbrains.charisma.customfields.complex.version;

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

@Path("/admin/customfield/versionBundle")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@Transactional()
public class AdminCustomfieldVersionBundleResource implements Resource {
    // Lists every ProjectVersionsBundle the caller may read, filtered through
    // BundleImpl.isReadAccessible and mapped to name-and-url refs; it yields an empty list when
    // none qualify.
    @GET

    public List<ProjectVersionBundleRef> get() {
        IsLoggedInSecurityConstraint.check();
        return ListSequence.fromListWithValues(new ArrayList<ProjectVersionBundleRef>(), Sequence.fromIterable(((Iterable<Entity>) QueryOperations.queryGetAll("ProjectVersionsBundle"))).where(new IWhereFilter<Entity>() {

            public boolean accept(Entity it) {
                return ((BundleImpl) DnqUtils.getPersistentClassInstance(it, "Bundle")).isReadAccessible(it);
            }

        }).select(new ISelector<Entity, ProjectVersionBundleRef>() {

            public ProjectVersionBundleRef select(Entity it) {
                return new ProjectVersionBundleRef(it);
            }

        }));
    }

    // The accessibility check runs on the raw name before the lookup, and getBundle with true
    // rejects a missing bundle before the bean is built.
    @GET
    @Path("/{bundleName}")
    public ProjectVersionBundleBean get_BundleName(@PathParam("bundleName") String bundleName) {
        IsLoggedInSecurityConstraint.check();
        RequireBundleIsAccessibleSecurityConstraint.check(bundleName);
        return new ProjectVersionBundleBean(getBundle(bundleName, true));
    }

    // Creates a whole bundle from the XML body: getBundle with false rejects an existing name,
    // then the bundle is constructed and each listed version is added in body order with ordinals
    // from the counter cnt, so three versions get ordinals 0, 1 and 2.
    @PUT
    @Consumes("application/xml")

    public Response put(ProjectVersionBundleBean bundleBean) {
        IsLoggedInSecurityConstraint.check();
        RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
        String bundleName = bundleBean.getName();
        getBundle(bundleName, false);
        final Entity bundle = ProjectVersionsBundleImpl.constructor(bundleName);
        // A mutable wrapper is needed because the anonymous visitor cannot reassign a captured
        // local; cnt.value++ hands out the current value, then increments it.
        final Wrappers._int cnt = new Wrappers._int(0);
        ListSequence.fromList(bundleBean.getVersion()).visitAll(new IVisitor<ProjectVersionBean>() {

            public void visit(ProjectVersionBean it) {
                Entity version = ProjectVersionImpl.constructor(cnt.value++, it.getValue(), bundle);
                // Every property is copied as given; unlike put_BundleNameVersionName, colorIndex
                // is written here even when the bean holds null.
                PrimitiveAssociationSemantics.set(version, "description", it.getDescription(), String.class);
                PrimitiveAssociationSemantics.set(version, "releaseDate", it.getReleaseDate());
                PrimitiveAssociationSemantics.set(version, "released", it.getReleased(), Boolean.class);
                PrimitiveAssociationSemantics.set(version, "archived", it.getArchived(), Boolean.class);
                PrimitiveAssociationSemantics.set(version, "colorIndex", it.getColorIndex(), Integer.class);
            }

        });
        return ResponseUtil.created(((ProjectVersionsBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "ProjectVersionsBundle")).getRestUrl(bundle));
    }

    // Renames a bundle: newName is required, and the duplicate check and write happen only when
    // the name actually differs, so re-sending the current name succeeds without tripping the
    // check on the bundle itself.
    @POST()
    @Path("/{bundleName}")


    public Response post_BundleName(@PathParam("bundleName") String bundleName, @QueryParam("newName") String newName) {
        IsLoggedInSecurityConstraint.check();
        RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
        Entity bundle = getBundle(bundleName, true);
        ResponseUtil.isRequired("newName", newName);
        String oldName = (String) PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
        if (AdminCustomfieldVersionBundleResource.isBundleNameChanged(newName, oldName)) {
            getBundle(newName, false);
            PrimitiveAssociationSemantics.set(bundle, "name", newName, String.class);
        }
        // The response carries both names even when no rename took place.
        return ResponseUtil.updated(((ProjectVersionsBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "ProjectVersionsBundle")).getRestUrl(bundle), oldName, newName);
    }

    // The bundle must exist; the fetched entity is handed to ResponseUtil.deleted.
    @DELETE()
    @Path("/{bundleName}")


    public Response delete_BundleName(@PathParam("bundleName") String bundleName) {
        IsLoggedInSecurityConstraint.check();
        RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
        return ResponseUtil.deleted(getBundle(bundleName, true));
    }

    // Reading a version needs only bundle accessibility, and both the bundle and the version must
    // exist.
    @GET()
    @Path("/{bundleName}/{versionName}")


    public ProjectVersionBean get_BundleNameVersionName(@PathParam("bundleName") String bundleName, @PathParam("versionName") String versionName) {
        IsLoggedInSecurityConstraint.check();
        RequireBundleIsAccessibleSecurityConstraint.check(bundleName);
        return new ProjectVersionBean(getVersion(getBundle(bundleName, true), versionName, true));
    }

    // Adds one version at the end of the bundle: its ordinal is the current number of children, so
    // a bundle holding 4 versions gives the new one ordinal 4. released and archived are primitive
    // parameters, so omitting them stores false, while an omitted releaseDate stores null.
    @PUT()
    @Path("/{bundleName}/{versionName}")


    public Response put_BundleNameVersionName(@PathParam("bundleName") String bundleName, @PathParam("versionName") String versionName, @QueryParam("description") String description, @QueryParam("colorIndex") Integer colorIndex, @QueryParam("releaseDate") Long releaseDate, @QueryParam("released") boolean released, @QueryParam("archived") boolean archived) {
        IsLoggedInSecurityConstraint.check();
        RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
        Entity bundle = getBundle(bundleName, true);
        // Version names are checked only within this bundle, so the same name may exist in other
        // bundles.
        getVersion(bundle, versionName, false);
        Entity version = ProjectVersionImpl.constructor((int) AssociationSemantics.getToManySize(bundle, "children"), versionName, bundle);
        PrimitiveAssociationSemantics.set(version, "description", description, String.class);
        PrimitiveAssociationSemantics.set(version, "releaseDate", releaseDate);
        PrimitiveAssociationSemantics.set(version, "released", released, Boolean.class);
        PrimitiveAssociationSemantics.set(version, "archived", archived, Boolean.class);
        // An omitted colorIndex leaves whatever the constructor set.
        if (colorIndex != null) {
            PrimitiveAssociationSemantics.set(version, "colorIndex", colorIndex, Integer.class);
        }
        return ResponseUtil.created(getUrl(version));
    }

    // Partial update: each property is written only when supplied, so omitted parameters keep
    // their stored values. An empty description is treated as omitted, and a rename is applied
    // last, after the property writes.
    @POST()
    @Path("/{bundleName}/{versionName}")


    public Response post_BundleNameVersionName(@PathParam("bundleName") String bundleName, @PathParam("versionName") String versionName, @QueryParam("newName") String newName, @QueryParam("description") String description, @QueryParam("colorIndex") Integer colorIndex, @QueryParam("releaseDate") Long releaseDate, @QueryParam("released") Boolean released, @QueryParam("archived") Boolean archived) {
        IsLoggedInSecurityConstraint.check();
        RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
        Entity bundle = getBundle(bundleName, true);
        Entity version = getVersion(bundle, versionName, true);
        if (description != null && description.length() > 0) {
            PrimitiveAssociationSemantics.set(version, "description", description, String.class);
        }
        // This comparison against null gates the write, so an omitted releaseDate keeps the stored
        // date.
        if (DateTimeOperations.compare(releaseDate, CompareType.NE, null, DateTimeFieldType.millisOfSecond())) {
            PrimitiveAssociationSemantics.set(version, "releaseDate", releaseDate);
        }
        if (released != null) {
            PrimitiveAssociationSemantics.set(version, "released", released, Boolean.class);
        }
        if (archived != null) {
            PrimitiveAssociationSemantics.set(version, "archived", archived, Boolean.class);
        }
        if (colorIndex != null) {
            PrimitiveAssociationSemantics.set(version, "colorIndex", colorIndex, Integer.class);
        }

        String oldName = (String) PrimitiveAssociationSemantics.get(version, "name", String.class, null);
        // Skipping unchanged names matters because getVersion with false would otherwise find this
        // very version and reject the request.
        if (newName != null && newName.length() > 0 && AdminCustomfieldVersionBundleResource.isVersionNameChanged(newName, oldName)) {
            getVersion(bundle, newName, false);
            PrimitiveAssociationSemantics.set(version, "name", newName, String.class);
        }
        // newName is passed as received, so it can be null or empty when no rename was asked for.
        return ResponseUtil.updated(getUrl(version), oldName, newName);
    }

    @DELETE()
    @Path("/{bundleName}/{versionName}")


    public Response delete_BundleNameVersionName(@PathParam("bundleName") String bundleName, @PathParam("versionName") String versionName) {
        IsLoggedInSecurityConstraint.check();
        RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
        // Both the bundle and the version must exist before the version entity goes to
        // ResponseUtil.deleted.
        return ResponseUtil.deleted(getVersion(getBundle(bundleName, true), versionName, true));
    }

    // Takes the first bundle whose name equals bundleName, or null if none, then assertExist
    // checks that result against shouldExist: true requires a match, false requires the name to be
    // unused.
    private Entity getBundle(String bundleName, boolean shouldExist) {
        Entity bundle = QueryOperations.getFirst(QueryOperations.query(null, "ProjectVersionsBundle", new PropertyEqual("name", bundleName)));
        ResponseUtil.assertExist("Version bundle", bundle, bundleName, shouldExist);
        return bundle;
    }

    // Searches only the given bundle's children, queried as Field and cast to ProjectVersion, and
    // applies the same shouldExist rule as getBundle.
    private Entity getVersion(Entity bundle, String versionName, boolean shouldExist) {
        Entity version = DnqUtils.cast(QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(bundle, "children"), "Field", new PropertyEqual("name", versionName))), "ProjectVersion");
        ResponseUtil.assertExist("Version", version, versionName, shouldExist);
        return version;
    }

    // Builds a path matching the version endpoints, with no query parameters: bundle "Main" and
    // version "1.0" give admin/customfield/versionBundle/Main/1.0.
    private UrlUtil.Url getUrl(Entity version) {
        return UrlUtil.getRestPathUri(new String[]{"admin", "customfield", "versionBundle"}).addPathElements(new String[]{(String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(version, "bundle"), "name", String.class, null), (String) PrimitiveAssociationSemantics.get(version, "name", String.class, null)}).addQueryParameters(new QueryParameter[0]);
    }

    // Null-safe inequality: two nulls count as unchanged, null against a value as changed, and
    // otherwise equals decides.
    private static boolean isBundleNameChanged(Object first, Object second) {
        return (first != null ? !first.equals(second) : first != second);
    }

    private static boolean isVersionNameChanged(Object first, Object second) {
        return (first != null ? !first.equals(second) : first != second);
    }
}

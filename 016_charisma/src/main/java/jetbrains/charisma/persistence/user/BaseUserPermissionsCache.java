/*
 * Answers which project custom fields, and which prototypes of those fields, a user may read or
 * write. Each public getter first looks for the user's entry in the cached snapshot held in
 * `data`; when there is none, it computes the answer with entity-store queries through the
 * `doGetPermittedProjectCustomFields` overloads. The three-argument overload collects permission
 * names from the prototypes in use, and the four-argument one turns them into one union of
 * per-project queries. The staleness flag is per thread: `invalidate` marks only the calling
 * thread, and that thread's next `checkValid` runs the subclass's `recalculate`. Unless
 * `access.removed` is set, every getter filters out removed entities.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collection;

import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.exodus.entitystore.ComparableGetter;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.query.ComparableGetterSort;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Security;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseUserPermissionsCache {
    /**
     * Snapshot read through `getData`. While it is null, `getPermissionData` returns null, so
     * every getter takes the query path. `volatile` lets a snapshot assigned on one thread be seen
     * by readers on other threads.
     */
    protected volatile BaseUserPermissionsCacheData data;

    /**
     * Held in a ThreadLocal, so setting it on one thread has no effect on what `checkValid` does
     * on any other thread.
     */
    protected static final ThreadLocal<Boolean> INVALID = new ThreadLocal<Boolean>();

    public BaseUserPermissionsCache() {
        // Marks only the constructing thread, so the first `checkValid` on that thread triggers
        // `recalculate`.
        INVALID.set(true);
    }

    @Nullable
    public BaseUserPermissionsCacheData getData() {
        return data;
    }

    public void invalidate() {
        INVALID.set(true);
    }

    /**
     * Subclass hook that `checkValid` calls after it has cleared the calling thread's flag.
     */
    protected abstract void recalculate();

    @Nullable
    protected BasePermissionsData getPermissionData(final Entity user) {
        BaseUserPermissionsCacheData data = getData();
        // Returns null when there is no snapshot; otherwise it returns whatever `userPermissions`
        // holds under the key that `getUserKey` derives for this user.
        return data == null ? null : data.userPermissions.get(data.getUserKey(user));

    }

    @NotNull
    protected abstract Collection<Entity> getProjectsForPermission(final Entity user, final String permissionName);

    /**
     * For each permission name, it selects the fields whose prototype carries that name as its
     * read or write permission, then narrows them to each project in which the user holds that
     * permission, and unions the results. For example, if permissions are {A, B}, A is held in P1
     * and P2, and B in P1, the result is the union of three queries.
     */
    protected Iterable<Entity> doGetPermittedProjectCustomFields(final Entity user, boolean sorted, final boolean readPcf, final Iterable<String> permissions) {
        Iterable<Entity> result = null;
        for (String permission : Sequence.fromIterable(permissions)) {
            Iterable<Entity> permissionPcfs;
            if (readPcf) {
                // The name is matched on the linked CustomFieldPrototype, not on the
                // ProjectCustomField itself.
                permissionPcfs = QueryOperations.query(null, "ProjectCustomField", new LinksEqualDecorator("prototype", new PropertyEqual("readPermissionName", permission), "CustomFieldPrototype"));
            } else {
                permissionPcfs = QueryOperations.query(null, "ProjectCustomField", new LinksEqualDecorator("prototype", new PropertyEqual("writePermissionName", permission), "CustomFieldPrototype"));
            }
            for (Entity project : getProjectsForPermission(user, permission)) {
                Iterable<Entity> projectPfcs = QueryOperations.query(permissionPcfs, "ProjectCustomField", new LinkEqual("project", project));
                // The first per-project query becomes the result directly, so the union always has
                // two real operands.
                if (result == null) {
                    result = projectPfcs;
                } else {
                    result = QueryOperations.union(result, projectPfcs);
                }
            }
        }
        // Still null here when no permission maps to any project, including when `permissions` is
        // empty; a typed empty query is returned rather than null.
        if (result == null) {
            return QueryOperations.empty("ProjectCustomField");
        }
        // Sorting is applied once, to the whole union, keyed on each field's ordinal from
        // ProjectCustomFieldImpl.getOrdinal.
        return sorted ? QueryOperations.query(result, "ProjectCustomField", ComparableGetterSort.create(null, new ComparableGetter() {
            public Comparable select(Entity entity) {
                return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(entity, "ProjectCustomField")).getOrdinal(entity);
            }
        }, true)) : result;
    }

    protected Iterable<Entity> doGetPermittedProjectCustomFields(final Entity user, final Entity bundle, final boolean sorted, final boolean readPcf) {
        // Narrows the user's permitted fields to those that use the given bundle, by intersecting
        // with the bundle's usages in project fields.
        return QueryOperations.intersect(doGetPermittedProjectCustomFields(user, sorted, readPcf), ((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).getUsagesInProjectFields(bundle));
    }

    protected Iterable<Entity> doGetPermittedProjectCustomFields(final Entity user, boolean sorted, boolean readPcf) {
        // Reduces all project custom fields to their distinct prototypes, whose permission names
        // drive the four-argument overload.
        Iterable<Entity> myPcfs = QueryOperations.selectDistinct(QueryOperations.queryGetAll("ProjectCustomField"), "prototype");
        Iterable<String> permissions;
        if (readPcf) {
            // `distinct` ensures that prototypes sharing a permission name cause that name to be
            // queried only once.
            permissions = Sequence.fromIterable(myPcfs).select(new ISelector<Entity, String>() {
                public String select(Entity pcfPrototype) {
                    return (String) PrimitiveAssociationSemantics.get(pcfPrototype, "readPermissionName", String.class, null);
                }
            }).distinct();
        } else {
            permissions = Sequence.fromIterable(myPcfs).select(new ISelector<Entity, String>() {
                public String select(Entity pcfPrototype) {
                    return (String) PrimitiveAssociationSemantics.get(pcfPrototype, "writePermissionName", String.class, null);
                }
            }).distinct();
        }

        return doGetPermittedProjectCustomFields(user, sorted, readPcf, permissions);
    }

    public void checkValid() {
        // The flag is removed before `recalculate` runs, so a nested `checkValid` on the same
        // thread during recalculation does not start another recalculation.
        if (Boolean.TRUE.equals(INVALID.get())) {
            INVALID.remove();
            recalculate();
        }
    }

    public Iterable<Entity> getPermittedProjectCustomFields(final Entity user, final Security.CustomFieldsAccess access) {
        BasePermissionsData data = getPermissionData(user);
        Iterable<Entity> res;
        // `access.sorted` only matters on this query path; snapshot results are returned in
        // whatever order the snapshot holds.
        if (data == null) {
            res = doGetPermittedProjectCustomFields(user, access.sorted, access.read);
        } else {
            res = access.read ? data.getReadPermittedCustomFields() : data.getWritePermittedCustomFields();
        }
        // The filter is lazy, so removal is checked while the caller iterates, not when this
        // method returns.
        return access.removed ? res : Sequence.fromIterable(res).where(new IWhereFilter<Entity>() {
            public boolean accept(Entity it) {
                return !EntityOperations.isRemoved(it);
            }
        });
    }

    public Iterable<Entity> getPermittedProjectCustomFieldPrototypes(final Entity user, final Security.CustomFieldsAccess access) {
        BasePermissionsData data = getPermissionData(user);
        Iterable<Entity> res;
        if (data == null) {
            // On the query path, the permitted fields are collapsed to their distinct prototypes.
            res = QueryOperations.selectDistinct(doGetPermittedProjectCustomFields(user, access.sorted, access.read), "prototype");
        } else {
            res = access.read ? data.getReadPermittedCustomFieldPrototypes() : data.getWritePermittedCustomFieldPrototypes();
        }
        return access.removed ? res : Sequence.fromIterable(res).where(new IWhereFilter<Entity>() {
            public boolean accept(Entity it) {
                return !EntityOperations.isRemoved(it);
            }
        });
    }

    public Iterable<Entity> getPermittedProjectCustomFields(final Entity user, final EntityId bundleId, final Security.CustomFieldsAccess access) {
        BasePermissionsData data = getPermissionData(user);
        Iterable<Entity> res;
        if (data == null) {
            // The bundle id is resolved to an entity only when the query path needs it; the
            // snapshot is keyed by the id itself.
            res = doGetPermittedProjectCustomFields(user, BundleImpl.fromEntityId(bundleId), access.sorted, access.read);
        } else {
            res = access.read ? data.getBundleReadPermittedCustomFields(bundleId) : data.getBundleWritePermittedCustomFields(bundleId);
        }
        return access.removed ? res : Sequence.fromIterable(res).where(new IWhereFilter<Entity>() {
            public boolean accept(Entity it) {
                return !EntityOperations.isRemoved(it);
            }
        });
    }

    public Iterable<Entity> getPermittedProjectCustomFieldPrototypes(final Entity user, final Entity bundle, final Security.CustomFieldsAccess access) {
        BasePermissionsData data = getPermissionData(user);
        Iterable<Entity> res;
        if (data == null) {
            res = QueryOperations.selectDistinct(doGetPermittedProjectCustomFields(user, bundle, access.sorted, access.read), "prototype");
        } else {
            res = access.read ? data.getBundleReadPermittedCustomFieldPrototypes(bundle) : data.getBundleWritePermittedCustomFieldPrototypes(bundle);
        }
        return access.removed ? res : Sequence.fromIterable(res).where(new IWhereFilter<Entity>() {
            public boolean accept(Entity it) {
                return !EntityOperations.isRemoved(it);
            }
        });
    }

    public Iterable<Entity> getPermittedProjectCustomFields(final Entity user, final Security.CustomFieldsAccess access, final Entity prototype) {
        BasePermissionsData data = getPermissionData(user);
        Iterable<Entity> res;
        if (data == null) {
            // Only this prototype's own read or write permission name is queried, which avoids
            // scanning every prototype's name.
            final String permissionName = access.read ? (String) PrimitiveAssociationSemantics.get(prototype, "readPermissionName", String.class, null) : (String) PrimitiveAssociationSemantics.get(prototype, "writePermissionName", String.class, null);
            // The extra prototype filter is needed because other prototypes can share the same
            // permission name and would otherwise be included.
            res = QueryOperations.query(doGetPermittedProjectCustomFields(user, access.sorted, access.read, Sequence.singleton(permissionName)), "ProjectCustomField", new LinkEqual("prototype", prototype));
        } else {
            res = access.read ? data.getReadPermittedCustomFields(prototype) : data.getWritePermittedCustomFields(prototype);
        }
        return access.removed ? res : Sequence.fromIterable(res).where(new IWhereFilter<Entity>() {
            public boolean accept(Entity it) {
                return !EntityOperations.isRemoved(it);
            }
        });
    }
}

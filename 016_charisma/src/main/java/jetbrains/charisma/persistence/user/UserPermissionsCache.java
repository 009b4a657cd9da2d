/*
 * Answers permission, role and user-role questions for a user from a snapshot held in the
 * inherited data field, and falls back to the security service or direct store queries when the
 * snapshot has no entry. The snapshot is a UserPermissionsCacheData. recalculate replaces the
 * whole snapshot with a fresh one built inside a new transaction. Callers see either the old
 * snapshot or the new one, never a partly built one.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistence.security.RoleImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.security.Security;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserPermissionsCache extends BaseUserPermissionsCache {
    protected static Log log = LogFactory.getLog(UserPermissionsCache.class);

    UserPermissionsCache() {
    }

    /**
     * Looks up the per-user entry first. On a miss it rebuilds the handle from the user's current
     * userRoles and groups and tries the shared entry keyed by that handle, because users with
     * equal role and group sets share one PermissionData. Only if both miss does it log a warning
     * and compute the map in memory through the security bean.
     */
    public Map<Permission, List<Entity>> getPermissionToProject(Entity user) {
        PermissionData permissionData = getPermissionData(user);
        if (permissionData == null) {
            final String handle = PermissionData.createHandle(AssociationSemantics.getToMany(user, "userRoles"), AssociationSemantics.getToMany(user, "groups"));
            // getData() is null until the first recalculation, and that case is treated the same
            // as a missing handle.
            permissionData = getData() == null ? null : (PermissionData) getData().permissions.get(handle);

            if (permissionData == null) {
                if (log.isWarnEnabled()) {
                    log.warn("Unknown permissions data for user: " + user);
                }

                return ((Security) ServiceLocator.getBean("security")).getPermissionToProjectInMemory(user, false);
            }
        }

        return permissionData.getPermissionToProject();
    }

    @Override
    @Nullable
    public UserPermissionsCacheData getData() {
        return (UserPermissionsCacheData) this.data;
    }

    @Override
    protected PermissionData getPermissionData(Entity user) {
        return (PermissionData) super.getPermissionData(user);
    }

    /**
     * A cached answer is true when the permission has any key in the map, whatever projects it
     * lists. Unlike getPermissionToProject, a cache miss skips the handle lookup and goes straight
     * to the store scan.
     */
    public boolean hasPermission(Entity user, Permission permission) {
        PermissionData permissionData = getPermissionData(user);
        if (permissionData == null) {
            return hasPermissionInDatabase(user, permission);
        } else {
            return permissionData.getPermissionToProject().containsKey(permission);
        }
    }

    /**
     * The fallback takes the distinct role link of the user's user-role entities, so a role
     * granted by two user-roles is returned once.
     */
    public Iterable<Entity> getRoles(Entity user) {
        PermissionData permissionData = getPermissionData(user);
        return (permissionData == null) ?
                QueryOperations.selectDistinct(DnqUtils.<UserImpl>getPersistentClassInstance(user, "User").getUserRolesInMemory(user), "role") :
                permissionData.getRoles();
    }

    public Iterable<Entity> getUserRoles(Entity user) {
        PermissionData permissionData = getPermissionData(user);
        return (permissionData == null) ?
                DnqUtils.<UserImpl>getPersistentClassInstance(user, "User").getUserRolesInMemory(user) :
                permissionData.getUserRoles();
    }

    /**
     * Building UserPermissionsCacheData reads the whole store in its constructor, so it runs in
     * its own transaction. The single assignment swaps the snapshot in at the end.
     */
    @Override
    protected void recalculate() {
        _Txn.runNew(new _FunctionTypes._void_P0_E0() {
            public void invoke() {
                data = new UserPermissionsCacheData();
            }
        });
    }

    @NotNull
    @Override
    protected Collection<Entity> getProjectsForPermission(Entity user, String permissionName) {
        Collection<Entity> projects = ((Security) ServiceLocator.getBean("security")).
                getProjectsUnordered(user, Enum.valueOf(Permission.class, permissionName), false);

        return projects == null ? Collections.<Entity>emptyList() : projects;
    }

    /**
     * Finds every Role linked to the permission in its deprecated form, then walks each role's
     * UserRole entities. A user-role pointing straight at the user returns true at once. A
     * user-role without a user is taken as a group grant, and that group's users, including those
     * of child groups, are unioned into result. The final contains check catches a user who holds
     * the role only through a nested group.
     */
    private boolean hasPermissionInDatabase(Entity user, Permission permission) {
        Iterable<Entity> result = QueryOperations.empty("User");

        Iterable<Entity> roles = QueryOperations.query(null, "Role", new LinkEqual("permissions", RoleImpl.
                toDeprecated(permission)));

        for (Entity role : Sequence.fromIterable(roles)) {
            for (Entity userRole : Sequence.fromIterable(QueryOperations.query(null, "UserRole", new LinkEqual("role",
                    role)))) {
                Entity u = AssociationSemantics.getToOne(userRole, "user");
                if (!EntityOperations.equals(u, null)) {
                    if (EntityOperations.equals(u, user)) {
                        return true;
                    }
                } else {
                    result = QueryOperations.union(result, DnqUtils.<UserGroupImpl>getPersistentClassInstance(AssociationSemantics.getToOne(userRole, "userGroup"), "UserGroup").getUsersIncludingChildrenGroups(AssociationSemantics.getToOne(userRole, "userGroup")));
                }
            }
        }
        return QueryOperations.contains(result, user);
    }

}

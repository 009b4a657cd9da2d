/*
 * Builds a complete permission snapshot in its constructor and fills the inherited userPermissions
 * and permissions maps. First it preloads group memberships, group role grants and user role
 * grants, keyed by entity local id. It also gathers the shared InitParams: issue-related
 * permissions, archived projects, sorted projects, ordered project custom fields and private
 * fields. Then it walks every user and builds one PermissionData per distinct handle, so users
 * with the same role and group sets share one object. All preloading happens before the user loop,
 * so the loop does map lookups rather than per-user queries.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.exodus.core.dataStructures.NanoSet;
import jetbrains.exodus.core.dataStructures.Pair;
import jetbrains.exodus.core.dataStructures.hash.LongHashMap;
import jetbrains.exodus.entitystore.ComparableGetter;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.ComparableGetterSort;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.core.security.Permission;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class UserPermissionsCacheData extends BaseUserPermissionsCacheData {
    private static final Log log = LogFactory.getLog(UserPermissionsCacheData.class);


    UserPermissionsCacheData() {
        if (log.isTraceEnabled()) {
            // At trace level a Throwable is logged so the stack shows what triggered the
            // recalculation.
            log.trace("Start (re)calculating user permissions", new Throwable());
        } else if (log.isDebugEnabled()) {
            log.debug("Start (re)calculating user permissions");
        }

        long time = System.nanoTime();

        final Entity allUsersGroup = (Entity) ServiceLocator.getBean("allUsersGroup");
        // One singleton set is shared by every user who belongs to no group.
        final Set<Entity> allUsersGroupSingleton = new NanoSet(allUsersGroup);

        final LongHashMap<Set<Entity>> userData = preloadGroups();

        final PermissionData.InitParams params = new PermissionData.InitParams();

        params.allGroupsData = preloadGroupRoles();

        final LongHashMap<Pair<Set<Entity>, Set<Entity>>> userRoles = preloadUserRoles();

        // Keeps only permissions whose persistent class is exactly IssueWorkItem, IssueComment,
        // Issue or Project. A permission with a null persistent class matches none of them.
        params.issueRelatedPermissions = SetSequence.fromSetWithValues(new HashSet<Permission>(),
                Sequence.fromIterable(Sequence.fromArray(Permission.values())).where(new IWhereFilter<Permission>() {
                    public boolean accept(Permission it) {
                        final String permClass = it.getPersistentClass();
                        return matchesIssueWorkItem(permClass, "IssueWorkItem") ||
                                matchesIssueComment(permClass, "IssueComment") ||
                                matchesIssue(permClass, "Issue") ||
                                matchesProject(permClass, "Project");
                    }
                }));
        params.archivedProjects = SetSequence.fromSetWithValues(new HashSet<Entity>(), QueryOperations.query(null, "Project", new PropertyEqual("archived", Boolean.TRUE)));
        // Projects whose needsToContinueImport is true are left out of the sorted list, which is
        // then ordered by ProjectImpl.COMPARATOR.
        params.sortedProjects = new ArrayList<Entity>(Sequence.fromIterable(QueryOperations.query(null, "Project", new UnaryNot(new PropertyEqual("needsToContinueImport", Boolean.TRUE)))).toListSequence());
        Collections.sort(params.sortedProjects, ProjectImpl.COMPARATOR);

        // Every ProjectCustomField, sorted by the ordinal read through getOrdinalNoCache.
        params.allProjectCustomFields = Sequence.fromIterable(QueryOperations.query(QueryOperations.queryGetAll("ProjectCustomField"), "ProjectCustomField", ComparableGetterSort.create(null, new ComparableGetter() {
            public Comparable select(Entity it) {
                return DnqUtils.<ProjectCustomFieldImpl>getPersistentClassInstance(it, "ProjectCustomField").getOrdinalNoCache(it);
            }
        }, true))).toListSequence();
        params.privateFields = SetSequence.fromSetWithValues(new HashSet<Entity>(), CustomFieldPrototypeImpl.
                filterPrivate(QueryOperations.queryGetAll("CustomFieldPrototype")));

        if (log.isDebugEnabled()) {
            long preloadTime = System.nanoTime() - time;
            // Integer division truncates to whole seconds, so 1,800,000,000 ns is logged as "1s".
            log.debug("Finish preloading security principals in: " + preloadTime / 1000000000 + "s");
        }

        for (Entity user : UserImpl.all()) {
            // The local id is the key used by all three preloaded maps.
            final long id = user.getId().getLocalId();
            final Pair<Set<Entity>, Set<Entity>> pair = userRoles.get(id);
            Set<Entity> groups = userData.get(id);

            // A user with no direct user-roles gets empty role sets rather than null.
            Set<Entity> userRolesSet = pair == null ? Collections.<Entity>emptySet() : pair.getFirst();
            Set<Entity> rolesSet = pair == null ? Collections.<Entity>emptySet() : pair.getSecond();

            // The handle is taken before the all-users group is added, from the raw group set,
            // which may be null here.
            final String handle = PermissionData.createHandle(userRolesSet, groups);
            // An existing PermissionData for the same handle is reused, and no new object is
            // built.
            if (permissions.containsKey(handle)) {
                userPermissions.put(getUserKey(user), permissions.get(handle));
                continue;
            }

            // Each user's group set from preloadGroups is its own object, so adding the all-users
            // group to it affects only that user. Users without groups get the shared singleton,
            // which is never added to.
            if (groups == null) {
                // only the all-users group
                groups = allUsersGroupSingleton;
            } else {
                // add the all-users group
                groups.add(allUsersGroup);
            }

            PermissionData data = new PermissionData(userRolesSet, rolesSet, groups, handle, params);

            userPermissions.put(getUserKey(user), data);
            permissions.put(handle, data);
        }

        if (log.isDebugEnabled()) {
            time = System.nanoTime() - time;
            log.debug("Finish calculating user permissions in: " + time / 1000000000 + "s");
        }
    }

    /**
     * Scans UserRole entities that have a user link and groups them by user local id into a pair.
     * The first set holds the user-role entities and the second holds the roles they point to. Two
     * user-roles with the same role give two entries in the first set but one in the second.
     */
    private LongHashMap<Pair<Set<Entity>, Set<Entity>>> preloadUserRoles() {
        final LongHashMap<Pair<Set<Entity>, Set<Entity>>> userRoles = new LongHashMap<Pair<Set<Entity>, Set<Entity>>>();
        Set<Entity> ur;
        Set<Entity> r;
        for (Entity userRole : QueryOperations.query(null, "UserRole", new UnaryNot(new LinkEqual("user", null)))) {
            final Entity user = AssociationSemantics.getToOne(userRole, "user");
            final long id = user.getId().getLocalId();
            Pair<Set<Entity>, Set<Entity>> pair = userRoles.get(id);
            if (pair == null) {
                ur = new jetbrains.exodus.core.dataStructures.hash.HashSet<Entity>();
                r = new jetbrains.exodus.core.dataStructures.hash.HashSet<Entity>();
                pair = new Pair<Set<Entity>, Set<Entity>>(ur, r);
                userRoles.put(id, pair);
            } else {
                ur = pair.getFirst();
                r = pair.getSecond();
            }
            ur.add(userRole);
            r.add(AssociationSemantics.getToOne(userRole, "role"));
        }
        return userRoles;
    }

    /**
     * Same grouping as preloadUserRoles but for user-roles held by groups, keyed by the group's
     * local id. The local map name reuses userRoles although it holds group grants.
     */
    private LongHashMap<Pair<Set<Entity>, Set<Entity>>> preloadGroupRoles() {
        final LongHashMap<Pair<Set<Entity>, Set<Entity>>> userRoles = new LongHashMap<Pair<Set<Entity>, Set<Entity>>>();
        Set<Entity> ur;
        Set<Entity> r;
        for (Entity userRole : QueryOperations.query(null, "UserRole", new UnaryNot(new LinkEqual("userGroup", null)))) {
            final Entity userGroup = AssociationSemantics.getToOne(userRole, "userGroup");
            final long id = userGroup.getId().getLocalId();
            Pair<Set<Entity>, Set<Entity>> pair = userRoles.get(id);
            if (pair == null) {
                ur = new jetbrains.exodus.core.dataStructures.hash.HashSet<Entity>();
                r = new jetbrains.exodus.core.dataStructures.hash.HashSet<Entity>();
                pair = new Pair<Set<Entity>, Set<Entity>>(ur, r);
                userRoles.put(id, pair);
            } else {
                ur = pair.getFirst();
                r = pair.getSecond();
            }
            ur.add(userRole);
            r.add(AssociationSemantics.getToOne(userRole, "role"));
        }
        return userRoles;
    }

    /**
     * Inverts each group's users link into a map from user local id to that user's groups. A user
     * in no group gets no entry, which the constructor reads as null.
     */
    private LongHashMap<Set<Entity>> preloadGroups() {
        final LongHashMap<Set<Entity>> userGroups = new LongHashMap<Set<Entity>>();
        for (Entity userGroup : QueryOperations.queryGetAll("UserGroup")) {
            for (Entity user : AssociationSemantics.getToMany(userGroup, "users")) {
                final long id = user.getId().getLocalId();
                Set<Entity> set = userGroups.get(id);
                if (set == null) {
                    set = new jetbrains.exodus.core.dataStructures.hash.HashSet<Entity>();
                    userGroups.put(id, set);
                }
                set.add(userGroup);
            }
        }
        return userGroups;
    }

    /**
     * Null-safe equality, where a null left side equals only a null right side. The three methods
     * below use the same rule.
     */
    private static boolean matchesIssue(Object left, Object right) {
        return left != null ? left.equals(right) : left == right;
    }

    private static boolean matchesIssueWorkItem(Object left, Object right) {
        return left != null ? left.equals(right) : left == right;
    }

    private static boolean matchesIssueComment(Object left, Object right) {
        return left != null ? left.equals(right) : left == right;
    }

    private static boolean matchesProject(Object left, Object right) {
        return left != null ? left.equals(right) : left == right;
    }

}

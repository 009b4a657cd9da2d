/*
 * Creates, describes and deletes role grants: UserRole entities that link a role to either a user
 * (through the user's userRoles) or a user group (through groupRoles), optionally narrowed to a
 * set of projects. The public static factories do not use `this`; they look up the instance that
 * run() registers under the UserRole type and call its _constructor overloads. Every creation and
 * deletion is written to the "security" log. createRoleWithCheck keeps grants of one role
 * consistent: it adds nothing while a global grant exists, replaces project-limited grants with a
 * new global one, or extends a project-limited grant with more projects.
 */
package jetbrains.charisma.persistence.security;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserRoleImpl extends BasePersistentClassImpl {
    /**
     * Type key used for registration in run(), for the static lookups in the constructor helpers,
     * and as the entity type passed to the base constructor.
     */
    private static String __ENTITY_TYPE__ = "UserRole";
    private static final Log securityLog = LogFactory.getLog("security");

    public UserRoleImpl() {
        super();
    }

    public void run() {
        // The static constructor helpers fetch this instance by the same key, so this must run
        // before any create or grant method is called.
        DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    }

    protected Entity _constructor(final Entity user, final Entity role, final String _entityType_) {
        final Entity entity = super._constructor(_entityType_);
        // Attaches the new grant as a child in the user's userRoles aggregation, with "user" as
        // the back link, before the role link is set.
        AggregationAssociationSemantics.setManyToOne(user, "userRoles", "user", entity);
        DirectedAssociationSemantics.setToOne(entity, "role", role);
        // Missing names fall back to "<no role>" and "<no user>", so logging does not depend on
        // both names being present.
        securityLog.info("role " + PrimitiveAssociationSemantics.get(role, "name", String.class, "<no role>") + " created for user " + PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"));
        return entity;
    }

    /**
     * Group variant, chosen over the user variant by the extra boolean argument; the grant goes
     * into the group's groupRoles with back link userGroup.
     */
    protected Entity _constructor(final Entity userGroup, final Entity role, boolean fake, final String _entityType_) {
        final Entity entity = super._constructor(_entityType_);
        AggregationAssociationSemantics.setManyToOne(userGroup, "groupRoles", "userGroup", entity);
        DirectedAssociationSemantics.setToOne(entity, "role", role);
        // A group with no name is logged under the localized all-users group name.
        securityLog.info("role " + PrimitiveAssociationSemantics.get(role, "name", String.class, "<no role>") + " created for user group " + PrimitiveAssociationSemantics.get(userGroup, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()));
        return entity;
    }


    @Override
    public void destructor(final Entity entity) {
        // Which owner link is set decides the log wording; a grant with no user is always reported
        // as a group grant.
        if (!EntityOperations.equals(AssociationSemantics.getToOne(entity, "user"), null)) {
            securityLog.info("role " + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "role"), "name", String.class, "<no role>") + " removed from user " + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "user"), "login", String.class, "<no user>"));
        } else {
            securityLog.info("role " + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "role"), "name", String.class, "<no role>") + " removed from user group " + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "userGroup"), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()));
        }
        // Runs after logging because the log line reads the role, user and group links from the
        // entity that the base destructor deletes.
        super.destructor(entity);
    }

    /**
     * Builds "role: projects", for example "Developer: Alpha; Beta; " for two projects or
     * "Developer: All Projects" when no project link exists; every project name, including the
     * last, is followed by "; ".
     */
    public String getVisibleName(final Entity _this) {
        final StringBuilder res = new StringBuilder();
        res.append(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(_this, "role"), "name", String.class, "<no role>")).append(": ");
        if (QueryOperations.isEmpty(AssociationSemantics.getToMany(_this, "projects"))) {
            res.append("All Projects");
        } else {
            Sequence.fromIterable(AssociationSemantics.getToMany(_this, "projects")).visitAll(new IVisitor<Entity>() {
                public void visit(final Entity it) {
                    // A project without a name shows IssueFolderImpl's null-name text.
                    res.append(PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName())).append("; ");
                }
            });
        }
        return res.toString();
    }

    private static Entity constructor(final Entity p0, final Entity p1) {
        return ((UserRoleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(p0, p1, __ENTITY_TYPE__);
    }

    private static Entity constructor(final Entity p0, final Entity p1, final boolean p2) {
        return ((UserRoleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(p0, p1, p2, __ENTITY_TYPE__);
    }

    public static Entity createRoleForUser(final Entity user, final Entity role) {
        return UserRoleImpl.constructor(user, role);
    }

    public static Entity createRoleForGroup(final Entity userGroup, final Entity role) {
        return UserRoleImpl.constructor(userGroup, role, false);
    }

    public static Entity grantRoleToGroup(final Entity role, final Entity project, final Entity userGroup) {
        // The group's grants come from UserGroupImpl.getUserRoles, while grantRoleToUser reads the
        // user's userRoles link directly; both wrap the single project so createRoleWithCheck
        // takes its project-limited path.
        return createRoleWithCheck(role, QueryOperations.singleton(project), ((UserGroupImpl) DnqUtils.getPersistentClassInstance(userGroup, "UserGroup")).getUserRoles(userGroup), userGroup, false);
    }

    public static Entity grantRoleToUser(final Entity role, final Entity project, final Entity user) {
        return createRoleWithCheck(role, QueryOperations.singleton(project), AssociationSemantics.getToMany(user, "userRoles"), user, true);
    }

    /**
     * Grants role to forPrincipal (a user when isUser is true, otherwise a group) among its
     * existing grants roles. An empty forProjects means a global grant. Returns the created or
     * extended grant, or null when a global grant of this role already exists.
     */
    public static Entity createRoleWithCheck(final Entity role, Iterable<Entity> forProjects, Iterable<Entity> roles, final Entity forPrincipal, final boolean isUser) {
        // Looks for a grant of this role with no project link, which is a global grant; if one is
        // found, nothing changes and the method returns null.
        if (QueryOperations.isEmpty(QueryOperations.query(roles, "UserRole", new And(new LinkEqual("role", role), new LinkEqual("projects", null))))) {
            // no global grant of this role yet; keep the live grants of the same role
            roles =
                    Sequence.fromIterable(roles).where(new IWhereFilter<Entity>() {
                        public boolean accept(final Entity it) {
                            // Keeps only live grants of the same role; grants of other roles are
                            // never touched.
                            return EntityOperations.equals(AssociationSemantics.getToOne(it, "role"), role)
                                    && !EntityOperations.isRemoved(it);
                        }
                    });
            // Example: with a grant "Developer: Alpha;", an empty forProjects removes that grant
            // and creates "Developer: All Projects".
            if (QueryOperations.isEmpty(forProjects)) {
                // no specific project role, the most common type of role
                if (!QueryOperations.isEmpty(roles)) {
                    // remove extra 'restricted project' roles granted to the same user
                    Sequence.fromIterable(roles).visitAll(new IVisitor<Entity>() {
                        public void visit(final Entity it) {
                            EntityOperations.remove(it);
                        }
                    });
                }
                return (isUser ? UserRoleImpl.createRoleForUser(forPrincipal, role) : UserRoleImpl.createRoleForGroup(forPrincipal, role));
            } else {
                // add unique userRole with respect to the current role
                final Entity userRole =
                        (QueryOperations.isEmpty(roles) ? (isUser ? UserRoleImpl.createRoleForUser(forPrincipal, role) : UserRoleImpl.createRoleForGroup(forPrincipal, role)) : QueryOperations.getFirst(roles));
                Sequence.fromIterable(forProjects).visitAll(new IVisitor<Entity>() {
                    public void visit(final Entity project) {
                        // Adds every requested project to the one grant.
                        DirectedAssociationSemantics.createToMany(userRole, "projects", project);
                    }
                });
                return userRole;
            }
        }
        return null;
    }
}

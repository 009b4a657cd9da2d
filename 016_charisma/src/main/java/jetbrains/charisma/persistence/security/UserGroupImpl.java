/*
 * Holds the stored behaviour of user-group entities in the DNQ/Exodus entity store. It creates
 * groups, optionally linked under a shared root and passed through a Ring importer, and refuses to
 * delete the all-users group. It also answers queries about a group's members, roles, place in the
 * hierarchy, access rules and relevance to an issue. Instance methods take the entity they act on
 * as a trailing _thisEntity argument. Static helpers reach the registered implementation through
 * DnqUtils.getPersistentClassInstance by entity type. Hierarchy queries recurse over the "parent"
 * and "children" links and merge results with QueryOperations.union, while the localizer, root,
 * all-users group and Ring importer come from ServiceLocator beans.
 */
package jetbrains.charisma.persistence.security;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.ComparableGetter;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.ComparableGetterSort;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.ring.license.LicenseFlag;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.ring.RingImporter;
import jetbrains.youtrack.core.security.Operation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserGroupImpl extends BasePersistentClassImpl {
  /**
   * Entity type name under which run() registers this instance and by which every static
   * constructor looks the instance up and creates entities.
   */
  private static String __ENTITY_TYPE__ = "UserGroup";


  /**
   * Registers this object as the implementation for UserGroup entities; the static constructor
   * helpers and the getPersistentClassInstance(…, "UserGroup") casts in this class rely on that
   * registration.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public static final int ICON_MAX_WIDTH = 16;
  public static final int ICON_MAX_HEIGHT = 16;
  /**
   * Logger named "security" that records each group creation and deletion.
   */
  private static final Log securityLog = LogFactory.getLog("security");


  /**
   * Full constructor that the shorter overloads delegate to: creates the base entity, links it
   * under the "roots" aggregation of the "userGroupRoot" bean unless doNotCallGetRoot is set, then
   * stores name and allUsersGroup.
   */
  protected Entity _constructor
      (
          final @Nullable String name,
          final boolean allUsersGroup,
          final boolean doNotCallGetRoot,
          final @NotNull String _entityType_
      ) {
    Entity ____e = super._constructor(_entityType_

    );

    if (!doNotCallGetRoot) {
      com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics.setManyToOne((Entity) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("userGroupRoot"), "roots", "root", ____e);
    }
    com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.set(____e, "name", name, String.class);
    com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.set(____e, "allUsersGroup", allUsersGroup, Boolean.class);
    // Reads the stored name back with the localized all-users name as the default, so a group
    // created with a null name is logged under that localized name.
    securityLog.info((allUsersGroup ? "all users group " : "group ") + com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.get(____e, "name", String.class, getAllUsersGroupNameInLocale()) + " created");
    return ____e;
  }

  /**
   * Passes doNotCallGetRoot as false, so groups created through this overload are always attached
   * to the root.
   */
  protected Entity _constructor
      (
          final @Nullable String name,
          final boolean allUsersGroup,
          final @NotNull String _entityType_
      ) {
    Entity ____e = _constructor
        (
            name,
            allUsersGroup,
            false,
            _entityType_
        );
    return ____e;
  }

  /**
   * Defaults allUsersGroup to false, giving an ordinary group.
   */
  protected Entity _constructor
      (
          final @Nullable String name,
          final @NotNull String _entityType_
      ) {
    Entity ____e = _constructor(name,
        false,
        _entityType_

    );

    return ____e;
  }

  /**
   * A group created without arguments is an ordinary group named "New Users Group", attached to
   * the root.
   */
  @Override
  protected Entity _constructor
      (
          final @NotNull String _entityType_
      ) {
    Entity ____e = _constructor("New Users Group",

        false,
        _entityType_
    );
    return ____e;
  }


  /**
   * Deleting the all-users group throws ConstraintsValidationException with a localized message.
   * The two branches differ only in whether the entity is handed to the inner exception, which is
   * left out when the entity is already marked removed. Other groups are logged and then removed
   * by the base destructor.
   */
  @Override
  public void destructor(@NotNull final Entity _thisEntity) {

    if (com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.get(_thisEntity, "allUsersGroup", Boolean.class, null)) {
      throw com.jetbrains.teamsys.dnq.database.EntityOperations.isRemoved(_thisEntity) ? new jetbrains.exodus.database.exceptions.ConstraintsValidationException
              (
                  new jetbrains.exodus.database.exceptions.UserConstraintValidationException
                      (
                          ((jetbrains.mps.internationalization.runtime.Localizer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer")).localizedMsg("UserGroup.Can_t_delete_All_Users_group", new Object[0])

                      )

              )
              : new jetbrains.exodus.database.exceptions.ConstraintsValidationException
              (
                  new jetbrains.exodus.database.exceptions.UserConstraintValidationException
                      (
                          ((jetbrains.mps.internationalization.runtime.Localizer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer")).localizedMsg("UserGroup.Can_t_delete_All_Users_group", new Object[0]),
                          (jetbrains.exodus.database.TransientEntity) _thisEntity
                      )

              );
    }
    // The description is read before super.destructor runs, so it is still available for the log
    // line.
    final String description = com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.get(_thisEntity, "description", String.class, null);
    securityLog.info("group " + com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.get(_thisEntity, "name", String.class, getAllUsersGroupNameInLocale()) + (description == null ? " deleted" : " (" + description + ") deleted"));

    super.destructor(_thisEntity);
  }

  /**
   * Adds given UserRole to UserGroup.
   */
  public void addRole(@Nullable final Entity role,
                      @Nullable final Entity project,
                      @NotNull final Entity _thisEntity) {
    UserRoleImpl.createRoleForGroup(_thisEntity, role);
  }

  /**
   * Roles are inherited down the hierarchy: a top-level group returns its own "groupRoles", and
   * any other group unions them with its parent's getUserRoles, recursing upward. For C under B
   * under A, the result holds the roles of C, B and A.
   */
  @NotNull
  public Iterable<Entity> getUserRoles(@NotNull final Entity _thisEntity) {
    return com.jetbrains.teamsys.dnq.database.EntityOperations.equals(com.jetbrains.teamsys.dnq.association.AssociationSemantics.getToOne(_thisEntity, "parent"), null) ?
        com.jetbrains.teamsys.dnq.association.AssociationSemantics.getToMany(_thisEntity, "groupRoles") :
        QueryOperations.union(com.jetbrains.teamsys.dnq.association.AssociationSemantics.getToMany(_thisEntity, "groupRoles"),
            ((UserGroupImpl) DnqUtils.getPersistentClassInstance(com.jetbrains.teamsys.dnq.association.AssociationSemantics.getToOne(_thisEntity, "parent"), "UserGroup")).getUserRoles(com.jetbrains.teamsys.dnq.association.AssociationSemantics.getToOne(_thisEntity, "parent"))
        );
  }

  @NotNull
  public Iterable<Entity> getUsers(@NotNull final Entity _thisEntity) {
    // The all-users group is not backed by its "users" link; its members are every user returned
    // by UserImpl.all().
    return com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.get(_thisEntity, "allUsersGroup", Boolean.class, null) ?
        UserImpl.all() :
        com.jetbrains.teamsys.dnq.association.AssociationSemantics.getToMany(_thisEntity, "users");
  }

  public Iterable<Entity> getAdded(@NotNull final Entity _thisEntity) {
    // Users linked to this group within the current transient session, read from the session's
    // change tracking; the entity must be a TransientEntity for the cast.
    return AssociationSemantics.getAddedLinks((TransientEntity) _thisEntity, "users");

  }

  public Iterable<Entity> getRemoved(@NotNull final Entity _thisEntity) {
    // Counterpart of getAdded for users unlinked within the current session.
    return AssociationSemantics.getRemovedLinks((TransientEntity) _thisEntity, "users");

  }


  public Entity getIcon(@NotNull final Entity _thisEntity) {
    return com.jetbrains.teamsys.dnq.association.AssociationSemantics.getToOne(_thisEntity, "icon");
  }

  public Iterable<Entity> getUsersIncludingChildrenGroups(@NotNull final Entity _thisEntity) {
    // Starts from getUsers, so for the all-users group the base set is already every user, then
    // unions in each child's result recursively down the tree.
    Iterable<Entity> result = getUsers(_thisEntity);
    for (Entity i : com.jetbrains.teamsys.dnq.association.AssociationSemantics.getToMany(_thisEntity, "children")) {
      result = QueryOperations.union(result,
          ((UserGroupImpl) DnqUtils.getPersistentClassInstance(i, "UserGroup")).getUsersIncludingChildrenGroups(i)
      );
    }
    return result;
  }

  public long getUsersCount(@NotNull final Entity _thisEntity) {
    // Counts members including those of all nested child groups; getMostRelatedGroup sorts groups
    // by this number.
    return QueryOperations.getSize(getUsersIncludingChildrenGroups(_thisEntity));
  }

  @NotNull
  public Iterable<Entity> getPossibleParents(@NotNull final Entity _thisEntity) {
    // Every UserGroup except this one and its descendants, which are the groups that can become
    // its parent without forming a cycle in the hierarchy.
    return QueryOperations.exclude(
        QueryOperations.exclude(
            QueryOperations.queryGetAll("UserGroup"),
            getDescendants(_thisEntity)
        ),
        QueryOperations.singleton(_thisEntity)
    );
  }

  @NotNull
  public Iterable<Entity> getDescendants(@NotNull final Entity _thisEntity) {
    // Direct children are unioned with each child's own descendants; a leaf group yields its empty
    // "children" query.
    Iterable<Entity> res = com.jetbrains.teamsys.dnq.association.AssociationSemantics.getToMany(_thisEntity, "children");
    for (Entity i : com.jetbrains.teamsys.dnq.association.AssociationSemantics.getToMany(_thisEntity, "children")) {
      res = QueryOperations.union(res,
          ((UserGroupImpl) DnqUtils.getPersistentClassInstance(i, "UserGroup")).getDescendants(i)
      );
    }
    return res;
  }

  @NotNull
  public Iterable<Entity> getAncestors(@NotNull final Entity _thisEntity) {
    // Walks the "parent" chain upward, uniting each parent's ancestors with the parent itself; a
    // top-level group yields an empty typed UserGroup query rather than null.
    return com.jetbrains.teamsys.dnq.database.EntityOperations.equals(com.jetbrains.teamsys.dnq.association.AssociationSemantics.getToOne(_thisEntity, "parent"), null) ?
        QueryOperations.empty("UserGroup") :
        QueryOperations.union(((UserGroupImpl) DnqUtils.getPersistentClassInstance(com.jetbrains.teamsys.dnq.association.AssociationSemantics.getToOne(_thisEntity, "parent"), "UserGroup")).getAncestors(com.jetbrains.teamsys.dnq.association.AssociationSemantics.getToOne(_thisEntity, "parent")),
            QueryOperations.singleton(com.jetbrains.teamsys.dnq.association.AssociationSemantics.getToOne(_thisEntity, "parent"))
        );
  }

  @Nullable
  public Iterable<Entity> getAncestorsOrNull(@NotNull final Entity _thisEntity) {
    Entity parent = com.jetbrains.teamsys.dnq.association.AssociationSemantics.getToOne(_thisEntity, "parent");
    // Same walk as getAncestors, except that a top-level group yields null instead of an empty
    // query, so callers can test for the absence of a parent with a null check.
    return com.jetbrains.teamsys.dnq.database.EntityOperations.equals(parent, null) ? (Iterable<Entity>) null :
        QueryOperations.union(((UserGroupImpl) DnqUtils.getPersistentClassInstance(parent, "UserGroup")).getAncestors(parent),
            QueryOperations.singleton(parent)
        );
  }

  public boolean isAccessible(@NotNull final Operation operation, @NotNull final Entity forUser, @NotNull final Entity _thisEntity) {
    // For the all-users group only two operations can pass: READ when the user has READ_USER, and
    // UPDATE when the user has UPDATE_USERGROUP. Every other operation returns false. Other groups
    // defer to the user's generic permission check on the "UserGroup" type.
    if (com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.get(_thisEntity, "allUsersGroup", Boolean.class, null)) {
      // the "All Users" group is a special case:
      // reading needs READ_USER, updating needs UPDATE_USERGROUP
      if (((UserImpl) DnqUtils.getPersistentClassInstance(forUser, "User")).hasPermission(jetbrains.youtrack.core.security.Permission.READ_USER, forUser) && operation == Operation.READ
          || operation == Operation.UPDATE
          && ((UserImpl) DnqUtils.getPersistentClassInstance(forUser, "User")).hasPermission(jetbrains.youtrack.core.security.Permission.UPDATE_USERGROUP, forUser)) {
        return true;
      } else {
        return false;
      }
    }
    return ((UserImpl) DnqUtils.getPersistentClassInstance(forUser, "User")).hasPermission("UserGroup", operation, forUser);
  }

  /**
   * Scores how closely this group matches an issue through the issue's project. The score is 100
   * when that project is the only one among the group's role projects, 50 when it is one of
   * several, and 0 for a null issue or no match. For role projects {X, Y} and an issue in X, the
   * result is 50.
   */
  public int getRelevance(@Nullable final Entity i, @NotNull final Entity _thisEntity) {
    if (com.jetbrains.teamsys.dnq.database.EntityOperations.equals(i, null)) {
      return 0;
    }

    Entity p = com.jetbrains.teamsys.dnq.association.AssociationSemantics.getToOne(i, "project");
    Iterable<Entity> projects = getProjects(_thisEntity);
    if (QueryOperations.contains(projects, p)) {
      if (QueryOperations.getSize(projects) > 1) {
        return 50;
      }
      return 100;
    }
    return 0;
  }

  private Iterable<Entity> getProjects(@NotNull final Entity _thisEntity) {
    // Distinct projects reached through the group's roles, inherited roles included, because
    // getUserRoles already climbs the parent chain.
    return QueryOperations.selectManyDistinct(getUserRoles(_thisEntity), "projects");
  }

  // built-in constructors
  static Entity constructor
      (
          final @Nullable String name,
          final boolean allUsersGroup,
          final boolean doNotCallGetRoot
      ) {
    // Static entry points pass null to getPersistentClassInstance to fetch the registered
    // implementation by type alone, then call the matching _constructor with the stored entity
    // type.
    return ((UserGroupImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor
        (
            name,
            allUsersGroup,
            doNotCallGetRoot,
            __ENTITY_TYPE__
        );
  }

  private static Entity constructor
      (
          final @Nullable String name,
          final boolean allUsersGroup
      ) {
    return ((UserGroupImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor
        (
            name,
            allUsersGroup,
            __ENTITY_TYPE__
        );
  }

  public static Entity constructor
      (
          final @Nullable String name
      ) {
    return ((UserGroupImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor
        (
            name,
            __ENTITY_TYPE__
        );
  }

  public static Entity constructor
      (
      ) {
    return ((UserGroupImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor
        (
            __ENTITY_TYPE__
        );
  }

  /**
   * Looks up the first group with exactly this name and creates one through createGroup if there
   * is none. When a group is found and a project p is given, the Ring importer imports the team
   * for that project and role. A found group with a null p is returned unchanged.
   */
  public static Entity findOrCreate(String name,
                                    @Nullable Entity p,
                                    @Nullable Entity role
  ) {
    Entity group = QueryOperations.getFirst(QueryOperations.query(null, "UserGroup", new PropertyEqual("name", name)));
    if (com.jetbrains.teamsys.dnq.database.EntityOperations.equals(group, null)) {
      group = createGroup(name, p, role);
    } else {
      if (!com.jetbrains.teamsys.dnq.database.EntityOperations.equals(p, null)) {
        final RingImporter ringImporter = (RingImporter) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("ringImporter");
        ringImporter.importTeam(group, p, role);
      }
    }
    return group;
  }

  public static Entity findOrCreate(String name
  ) {
    // Name-only lookup, so an existing group is returned without any Ring import.
    return findOrCreate(name, null, null);
  }

  private static Entity createGroup(String name, @Nullable Entity p, @Nullable Entity role) {
    // The session is flushed before creation and again after the importer returns, so pending
    // earlier changes and the new group are both saved within this call.
    DnqUtils.getCurrentTransientSession().flush();
    Entity group = UserGroupImpl.constructor(name);
    if (com.jetbrains.teamsys.dnq.database.EntityOperations.equals(p, null)) {
      final RingImporter ringImporter = (RingImporter) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("ringImporter");
      // The importer's return value replaces the newly built entity, and that is what the caller
      // receives.
      group = ringImporter.importGroup(group);
    } else {
      final RingImporter ringImporter = (RingImporter) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("ringImporter");
      group = ringImporter.importGroup(group, p, role);
    }
    DnqUtils.getCurrentTransientSession().flush();
    return group;
  }

  public static Entity getAllUsersGroup() {
    // Returns the single all-users group from the "allUsersGroup" bean instead of querying the
    // store.
    return (Entity) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("allUsersGroup");
  }

  @Nullable
  public static Entity findUserGroup(String name) {
    // First group whose name property equals the argument, or null when no group matches.
    return QueryOperations.getFirst(QueryOperations.query(null, "UserGroup", new PropertyEqual("name", name)));
  }

  public static String getAllUsersGroupNameInLocale() {
    // Localizes the all-users group name with the locale data of the "applicationMetaData" bean;
    // the creation and deletion logs use it as the fallback for a missing name.
    return ((jetbrains.mps.internationalization.runtime.Localizer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer")).getMsgInLocale("youtrack.group.all_users_name", ((jetbrains.charisma.persistent.ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance((Entity) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("applicationMetaData"), "ApplicationMetaData")).getLocaleData((Entity) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("applicationMetaData")), new Object[0]);
  }

  public static String getFieldType() {
    return "UserGroup.fieldType";
  }

  @Nullable
  public static Entity getMostRelatedGroup(final @Nullable Entity issue, final @NotNull Entity user) {
    // Only the user's groups that have an icon are considered, sorted by getUsersCount with the
    // ascending flag set, so the last element is the group with the most members.
    final Iterable<Entity> byCount = QueryOperations.query(
        QueryOperations.query(
            ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getUserGroups(user),
            "UserGroup",
            new UnaryNot(new LinkEqual("icon", null))
        ),
        "UserGroup",
        ComparableGetterSort.create
            (
                null,
                new ComparableGetter() {
                  @Override
                  public Comparable select(@NotNull Entity i) {
                    return ((UserGroupImpl) DnqUtils.getPersistentClassInstance(i, "UserGroup")).getUsersCount(i);
                  }
                },
                true
            )
    );
    // With no issue, the group with the most members is chosen.
    if (com.jetbrains.teamsys.dnq.database.EntityOperations.equals(issue, null)) {
      return QueryOperations.getLast(byCount);
    }
    // The counters are wrapped because the anonymous visitor can only capture final variables.
    // Starting r at -1 means the first group visited is always recorded.
    final Wrappers._int r = new Wrappers._int(-1);
    final Wrappers._T<Entity> ug = new Wrappers._T<Entity>(null);
    Sequence.fromIterable(byCount).visitAll(new IVisitor<Entity>() {
      @Override
      public void visit(Entity i) {
        final int gr = ((UserGroupImpl) DnqUtils.getPersistentClassInstance(i, "UserGroup")).getRelevance(issue, i);
        // Only a strictly higher score replaces the current choice, so among equal scores the
        // group with fewer members, visited earlier, wins. For A(3 members, 50), C(5, 50) and
        // B(10, 0), the result is A.
        if (gr > r.value) {
          r.value = gr;
          ug.value = i;
        }
      }
    });
    // When no group scores above 0, the choice falls back to the group with the most members, as
    // in the no-issue case.
    return r.value <= 0 ? QueryOperations.getLast(byCount) : (Entity) ug.value;
  }

  public static boolean isPermittedGroupChangeAllowed
      (
      ) {
    // Permitted group changes are allowed unless the license carries the BAN_GUEST_FORBIDDEN flag.
    return !CharismaLicenseChecker.checkFlag(LicenseFlag.BAN_GUEST_FORBIDDEN);
  }

}

/*
 * Seeds and maintains the user-security model in the DNQ entity store. It creates roles, users and
 * groups from a DefaultPermissionScheme, creates or restores the root administrator, looks up the
 * root and guest users, manages group membership and bans users over the licensed count.
 * initPermissionScheme runs in a fixed order: missing roles first, then users, then groups, the
 * last only while the all-users group has no groupRoles links. The root and guest entities are
 * cached in fields after their first successful lookup, and restoreRoot replaces the cached root.
 * Most write steps flush the current transient session after each unit of work.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.ConfigurationParameter;
import jetbrains.charisma.persistence.security.InternalPermissionManager;
import jetbrains.charisma.persistence.security.RoleImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.security.UserGroupRootImpl;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.charisma.smartui.persistent.UserSearchRequest;
import jetbrains.charisma.smartui.watchFolder.DefaultSavedQueriesContainer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.jetpass.pojo.api.authority.profile.LoginUtils;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.DefaultPermissionScheme;
import jetbrains.youtrack.core.security.DefaultRole;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.security.Security;
import jetbrains.youtrack.core.watchFolder.RuleType;
import jetbrains.youtrack.core.watchFolder.WatchRuleImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Holds the cached root and guest entities shared by the methods below; being abstract, only
 * subclasses are instantiated.
 */
public abstract class BaseSecurity implements Security {

  /**
   * Shared class logger; debug and info messages are built only after the matching level check.
   */
  protected static Log log = LogFactory.getLog(BaseSecurity.class);

  /**
   * Root cache: filled lazily by getRoot and overwritten by restoreRoot; protected so subclasses
   * can read it.
   */
  protected Entity root;
  /**
   * Guest cache filled by getGuest; a lookup that finds nothing leaves it null, so the next call
   * queries again.
   */
  private Entity guest;

  /**
   * Builds a new root user and grants it SYSTEM_ADMIN. It then links watch rules to up to three
   * default saved queries. It does not check whether the login is taken; createRoot performs that
   * check before calling it.
   */
  protected Entity doCreateRoot(String login, String password, String fullname) {
    // ensures the all-users group exists
    UserGroupRootImpl.getAllUsersGroup();
    final Entity root = UserImpl.constructor(login);

    PrimitiveAssociationSemantics.set(root, "fullName", fullname, String.class);
    PrimitiveAssociationSemantics.setHashed(root, "password", password);

    String rootEmail = ConfigurationParameter.getParameter("root.email");
    String rootJabber = ConfigurationParameter.getParameter("root.jabber");
    // The configured email and Jabber account are applied only when non-null and non-empty, so a
    // parameter set to "" leaves the property unset.
    if (rootEmail != null && rootEmail.length() > 0) PrimitiveAssociationSemantics.set(root, "email", rootEmail, String.class);
    if (rootJabber != null && rootJabber.length() > 0) PrimitiveAssociationSemantics.set(root, "jabberAccountName", rootJabber, String.class);

    InternalPermissionManager pm = (InternalPermissionManager) ServiceLocator.getBean("internalPermissionsManager");
    // SYSTEM_ADMIN permissions are granted under the role's own name, with an empty Project query
    // as the project argument.
    pm.grantPermissionsToUser(DefaultRole.SYSTEM_ADMIN.getName(), root, DefaultRole.SYSTEM_ADMIN.getPermissions(), QueryOperations.<Entity>empty("Project"));

    // Writes the new user and its grant to the session before the profile search request and saved
    // queries are derived from this user.
    DnqUtils.getCurrentTransientSession().flush();

    final UserProfileService userProfileService = (UserProfileService) ServiceLocator.getBean("userProfileService");
    final UserSearchRequest searchRequest = userProfileService.getSearchRequest(root);
    final Entity reportedByMe = DefaultSavedQueriesContainer.getOrTryToCreateReportedByMe(searchRequest);
    // The saved query may not be creatable, giving null, in which case no watch rule is made.
    // Reported-by-me gets five flags: comment post, resolve, update, vote and pinned, but not
    // new-issue notification.
    if (!EntityOperations.<Entity>equals(reportedByMe, null)) {
      final Entity watchRule = WatchRuleImpl.getOrCreate(root, reportedByMe);
      ((WatchRuleImpl) (Object) DnqUtils.getPersistentClassInstance(watchRule, "WatchRule")).set(RuleType.NOTIFY_ON_COMMENT_POST, true, watchRule);
      ((WatchRuleImpl) (Object) DnqUtils.getPersistentClassInstance(watchRule, "WatchRule")).set(RuleType.NOTIFY_ON_ISSUE_RESOLVE, true, watchRule);
      ((WatchRuleImpl) (Object) DnqUtils.getPersistentClassInstance(watchRule, "WatchRule")).set(RuleType.NOTIFY_ON_ISSUE_UPDATE, true, watchRule);
      ((WatchRuleImpl) (Object) DnqUtils.getPersistentClassInstance(watchRule, "WatchRule")).set(RuleType.NOTIFY_ON_VOTE, true, watchRule);
      ((WatchRuleImpl) (Object) DnqUtils.getPersistentClassInstance(watchRule, "WatchRule")).set(RuleType.PINNED, true, watchRule);
    }
    final Entity assignedToMe = DefaultSavedQueriesContainer.getOrTryToCreateAssignedToMe(searchRequest);
    // Assigned-to-me gets the same five flags as reported-by-me plus NOTIFY_ON_NEW_ISSUE, six in
    // all.
    if (!EntityOperations.<Entity>equals(assignedToMe, null)) {
      final Entity watchRule = WatchRuleImpl.getOrCreate(root, assignedToMe);
      ((WatchRuleImpl) (Object) DnqUtils.getPersistentClassInstance(watchRule, "WatchRule")).set(RuleType.NOTIFY_ON_NEW_ISSUE, true, watchRule);
      ((WatchRuleImpl) (Object) DnqUtils.getPersistentClassInstance(watchRule, "WatchRule")).set(RuleType.NOTIFY_ON_COMMENT_POST, true, watchRule);
      ((WatchRuleImpl) (Object) DnqUtils.getPersistentClassInstance(watchRule, "WatchRule")).set(RuleType.NOTIFY_ON_ISSUE_RESOLVE, true, watchRule);
      ((WatchRuleImpl) (Object) DnqUtils.getPersistentClassInstance(watchRule, "WatchRule")).set(RuleType.NOTIFY_ON_ISSUE_UPDATE, true, watchRule);
      ((WatchRuleImpl) (Object) DnqUtils.getPersistentClassInstance(watchRule, "WatchRule")).set(RuleType.NOTIFY_ON_VOTE, true, watchRule);
      ((WatchRuleImpl) (Object) DnqUtils.getPersistentClassInstance(watchRule, "WatchRule")).set(RuleType.PINNED, true, watchRule);
    }
    final Entity commentedByMe = DefaultSavedQueriesContainer.getOrTryToCreateCommentedByMe(searchRequest);
    // Commented-by-me gets the same five flags as reported-by-me.
    if (!EntityOperations.<Entity>equals(commentedByMe, null)) {
      final Entity watchRule = WatchRuleImpl.getOrCreate(root, commentedByMe);
      ((WatchRuleImpl) (Object) DnqUtils.getPersistentClassInstance(watchRule, "WatchRule")).set(RuleType.NOTIFY_ON_COMMENT_POST, true, watchRule);
      ((WatchRuleImpl) (Object) DnqUtils.getPersistentClassInstance(watchRule, "WatchRule")).set(RuleType.NOTIFY_ON_ISSUE_RESOLVE, true, watchRule);
      ((WatchRuleImpl) (Object) DnqUtils.getPersistentClassInstance(watchRule, "WatchRule")).set(RuleType.NOTIFY_ON_ISSUE_UPDATE, true, watchRule);
      ((WatchRuleImpl) (Object) DnqUtils.getPersistentClassInstance(watchRule, "WatchRule")).set(RuleType.NOTIFY_ON_VOTE, true, watchRule);
      ((WatchRuleImpl) (Object) DnqUtils.getPersistentClassInstance(watchRule, "WatchRule")).set(RuleType.PINNED, true, watchRule);
    }

    ((UserImpl) DnqUtils.getPersistentClassInstance(root, "User")).markAsRoot(root);

    // A second flush persists the watch rules and the root mark set after the first flush.
    DnqUtils.getCurrentTransientSession().flush();
    if (log.isDebugEnabled()) {
      log.debug("Created user '" + login + "'");
    }
    return root;
  }

  /**
   * For each user in the scheme, reuses an existing user with that login or creates one. Full name
   * and hashed password are set only on creation, so rerunning never resets an existing user's
   * password. The banned flag is applied in both cases, and the session is flushed once per user.
   */
  protected void createUsers(final DefaultPermissionScheme dps, final Map<String, DefaultPermissionScheme.PermissionGroupInfo> permissionGroups) {
    for (final IMapping<String, DefaultPermissionScheme.UserInfo> record : MapSequence.fromMap(dps.getUsers())) {
      String userLogin = record.key();
      DefaultPermissionScheme.UserInfo info = record.value();
      Entity user = QueryOperations.getFirst(QueryOperations.query(UserImpl.all(), "User", new PropertyEqual("login", userLogin)));
      if (EntityOperations.<Entity>equals(user, null)) {
        // Makes sure the all-users group exists before a user is constructed, as doCreateRoot
        // does.
        UserGroupRootImpl.getAllUsersGroup();
        user = UserImpl.constructor(userLogin);
        PrimitiveAssociationSemantics.set(user, "fullName", info.getFullName(), String.class);
        PrimitiveAssociationSemantics.setHashed(user, "password", info.getPassword());
        if (log.isDebugEnabled()) {
          log.debug("Created user '" + userLogin + "'");
        }
      }
      ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).setBanned(info.getBanned(), user);
      // The grant happens only when the user's permission group is a key in the map. For example,
      // a user naming an unknown group "X" is still created and its ban flag set, but gets no
      // permissions.
      if (MapSequence.fromMap(permissionGroups).containsKey(info.getPermissionGroup())) {
        InternalPermissionManager pm = (InternalPermissionManager) ServiceLocator.getBean("internalPermissionsManager");
        pm.grantPermissionsToUser(info.getPermissionGroup(), user, MapSequence.fromMap(permissionGroups).get(info.getPermissionGroup()).getPermissions(), QueryOperations.<Entity>empty("Project"));
      }
      DnqUtils.getCurrentTransientSession().flush();
    }
  }

  /**
   * First grants the all-users group its configured permission group, if that name is known. It
   * then walks the scheme's groups, finding each by name or creating it. Description and
   * addNewUser are written on every run, so they overwrite existing values; each group is flushed
   * separately.
   */
  protected void createUserGroups(final DefaultPermissionScheme dps, final Map<String, DefaultPermissionScheme.PermissionGroupInfo> permissionGroups) {
    final Entity allUsers = UserGroupRootImpl.getAllUsersGroup();
    final String allUsersGroupPermissionsGroup = dps.getAllUsersGroupPermissionGroup();
    if (MapSequence.fromMap(permissionGroups).containsKey(allUsersGroupPermissionsGroup)) {
      InternalPermissionManager pm = (InternalPermissionManager) ServiceLocator.getBean("internalPermissionsManager");
      pm.grantPermissionsToGroup(allUsersGroupPermissionsGroup, allUsers, MapSequence.fromMap(permissionGroups).get(allUsersGroupPermissionsGroup).getPermissions(), QueryOperations.<Entity>empty("Project"));
    }

    for (final IMapping<String, DefaultPermissionScheme.UserGroupInfo> record : MapSequence.fromMap(dps.getUserGroups())) {
      String name = record.key();
      DefaultPermissionScheme.UserGroupInfo info = record.value();
      // Groups are matched by exact name, and the first match is used if several share it.
      Entity ug = QueryOperations.getFirst(QueryOperations.query(null, "UserGroup", new PropertyEqual("name", name)));
      if (EntityOperations.<Entity>equals(ug, null)) {
        ug = UserGroupImpl.constructor(name);
      }
      PrimitiveAssociationSemantics.set(ug, "description", info.getDescription(), String.class);
      PrimitiveAssociationSemantics.set(ug, "addNewUser", info.getAddNewUsers(), Boolean.class);
      InternalPermissionManager pm = (InternalPermissionManager) ServiceLocator.getBean("internalPermissionsManager");
      pm.grantPermissionsToGroup(info.getPermissionGroup(), ug, MapSequence.fromMap(dps.getPermissionGroups()).get(info.getPermissionGroup()).getPermissions(), QueryOperations.<Entity>empty("Project"));
      DnqUtils.getCurrentTransientSession().flush();
    }
  }

  /**
   * Roles are matched by name; an existing role is left untouched, so its description and
   * permissions are not refreshed from the scheme.
   */
  @Override
  public void initPermissionScheme(DefaultPermissionScheme dps) {
    Map<String, DefaultPermissionScheme.PermissionGroupInfo> permissionGroups = dps.getPermissionGroups();
    for (final IMapping<String, DefaultPermissionScheme.PermissionGroupInfo> record : MapSequence.fromMap(permissionGroups)) {
      String roleName = record.key();
      DefaultPermissionScheme.PermissionGroupInfo info = record.value();
      Entity role = QueryOperations.getFirst(QueryOperations.query(null, "Role", new PropertyEqual("name", roleName)));
      if (EntityOperations.<Entity>equals(role, null)) {
        role = RoleImpl.constructor(roleName);
        PrimitiveAssociationSemantics.setBlob(role, "description", info.getDescription());
        // Each Permission is converted through RoleImpl.toDeprecated before being linked into the
        // role's permissions.
        for (Permission p : Sequence.fromIterable(info.getPermissions())) {
          DirectedAssociationSemantics.<Entity>createToMany(role, "permissions", RoleImpl.toDeprecated(p));
        }
        DnqUtils.getCurrentTransientSession().flush();
      }
    }
    createUsers(dps, permissionGroups);
    // Group seeding runs only while the all-users group has no groupRoles links; otherwise
    // createUserGroups is skipped entirely.
    if (QueryOperations.isEmpty(AssociationSemantics.getToMany(UserGroupRootImpl.getAllUsersGroup(), "groupRoles"))) {
      createUserGroups(dps, permissionGroups);
    }
  }

  @Override
  public void createRoot(String login, String password, String fullname) {
    // Does nothing when any user already holds the login, even if that user is not the root.
    if (QueryOperations.isEmpty(QueryOperations.query(UserImpl.all(), "User", new PropertyEqual("login", login)))) {
      doCreateRoot(login, password, fullname);
    }
  }

  @Override
  @NotNull
  public Entity getRoot() {
    // On a cache miss, the root is looked up inside _Txn.run so the query runs within a
    // transaction. A lookup that still finds nothing raises IllegalStateException and leaves the
    // cache empty for the next call.
    if (EntityOperations.<Entity>equals(root, null)) {
      _Txn.run(new _FunctionTypes._void_P0_E0() {
        @Override
        public void invoke() {
          BaseSecurity.this.root = UserImpl.findRoot();
        }
      });
    }
    if (EntityOperations.<Entity>equals(root, null)) {
      throw new IllegalStateException("root is not created");
    }
    return root;
  }

  @Override
  public Entity getGuest() {
    if (EntityOperations.<Entity>equals(guest, null)) {
      // The guest is the first user whose login is exactly "guest".
      guest = QueryOperations.getFirst(QueryOperations.query(null, "User", new PropertyEqual("login", "guest")));
    }
    return guest;
  }

  @Override
  public boolean isGuest(Entity user) {
    final Entity guest = getGuest();
    return EntityOperations.<Entity>equals(user, guest);
  }

  @Override
  public void addUserToUserGroup(final Entity user, final Entity group) {
    // Membership in the all-users group is not stored as a groups/users link, so adding to it is a
    // no-op; the same check guards removal below.
    if (!((Boolean) PrimitiveAssociationSemantics.get(group, "allUsersGroup", Boolean.class, null))) {
      UndirectedAssociationSemantics.<Entity, Entity>createManyToMany(user, "groups", "users", group);
    }
  }

  @Override
  public void removeUserFromUserGroup(Entity user, Entity group) {
    if (!((Boolean) PrimitiveAssociationSemantics.get(group, "allUsersGroup", Boolean.class, null))) {
      UndirectedAssociationSemantics.<Entity>removeManyToMany(user, "groups", "users", group);
    }
  }

  @Override
  public void banExtraUsers() {
      // Integer.MAX_VALUE from the license checker means no limit, and nothing is banned.
      final int allowedUsers = CharismaLicenseChecker.getUserCount();
      if (allowedUsers == Integer.MAX_VALUE) {
        return;
      }
      final Iterable<Entity> users = Sequence.fromIterable(UserImpl.all()).where(new IWhereFilter<Entity>() {
        @Override
        public boolean accept(Entity it) {
          return !((UserImpl) DnqUtils.getPersistentClassInstance(it, "User")).isBanned(it);
        }
      });
      // Counts every unbanned user, including guest and root. For example, with 10 allowed and 12
      // unbanned users, it bans 12 - 10 + 1 = 3 and leaves 9 active. With 10 allowed and 10
      // unbanned, it still bans 1. With 5 unbanned it bans max(0, -4) = 0.
      final int usersToBan = Math.max(0, QueryOperations.getSize(users) - allowedUsers + 1);
      // Victims are the first usersToBan unbanned users in iteration order after skipping guest
      // and root. If fewer candidates remain, take yields only those.
      Sequence.fromIterable(QueryOperations.<Entity, Entity>take(Sequence.fromIterable(users).where(new IWhereFilter<Entity>() {
        @Override
        public boolean accept(Entity it) {
          return !((UserImpl) DnqUtils.getPersistentClassInstance(it, "User")).isGuest(it) && !((UserImpl) DnqUtils.getPersistentClassInstance(it, "User")).isRoot(it);
        }
      }), usersToBan)).visitAll(new IVisitor<Entity>() {
        @Override
        public void visit(Entity it) {
          ((UserImpl) DnqUtils.getPersistentClassInstance(it, "User")).setBanned(true, it);
          if (log.isInfoEnabled()) {
            log.info("User " + (String) PrimitiveAssociationSemantics.get(it, "login", String.class, "<no user>") + " is banned due to license restrictions");
          }
        }
      });
  }

  @Override
  public void restoreRoot(String login, String password) {
    // Finds the root by scanning every User for the root mark rather than trusting the cached
    // field.
    Entity root = QueryOperations.getFirst(Sequence.fromIterable(QueryOperations.<Entity>queryGetAll("User")).where(new IWhereFilter<Entity>() {
      @Override
      public boolean accept(Entity it) {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(it, "User")).isRoot(it);
      }
    }));
    // frees the requested login if another user holds it
    ensureUserCanTakeLogin(login, root);
    // Runs while a banned root is still banned, so such a root is not in the unbanned count. It is
    // unbanned further down, after the count has been taken.
    banExtraUsers();

    DnqUtils.getCurrentTransientSession().flush();
    // With no root found, a new user is created using the login as its full name and then marked
    // as root.
    if (EntityOperations.<Entity>equals(root, null)) {
      root = UserImpl.constructor(login);
      PrimitiveAssociationSemantics.set(root, "fullName", login, String.class);
      ((UserImpl) DnqUtils.getPersistentClassInstance(root, "User")).markAsRoot(root);
    }
    // Updates the cache before login, password and ban state are written, so getRoot returns this
    // entity from here on.
    this.root = root;
    PrimitiveAssociationSemantics.set(root, "login", login, String.class);
    PrimitiveAssociationSemantics.setHashed(root, "password", password);
    ((UserImpl) DnqUtils.getPersistentClassInstance(root, "User")).setBanned(false, root);

    // SYSTEM_ADMIN is granted again here, as in doCreateRoot.
    InternalPermissionManager pm = (InternalPermissionManager) ServiceLocator.getBean("internalPermissionsManager");
    pm.grantPermissionsToUser(DefaultRole.SYSTEM_ADMIN.getName(), root, DefaultRole.SYSTEM_ADMIN.getPermissions(), QueryOperations.<Entity>empty("Project"));
  }

  /**
   * Frees a login for the given user. If the user already has that login, nothing changes.
   * Otherwise any other user holding it is renamed to LoginUtils.generate(their current login), so
   * restoreRoot can then assign the login to the root.
   */
  private void ensureUserCanTakeLogin(String login, Entity user) {
    if (!((String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>")).equals(login)) {
      final Entity currentLoginOwner = QueryOperations.getFirst(QueryOperations.query(UserImpl.all(), "User", new PropertyEqual("login", login)));
      if (!EntityOperations.<Entity>equals(currentLoginOwner, null)) {
        PrimitiveAssociationSemantics.set(currentLoginOwner, "login", LoginUtils.generate((String) PrimitiveAssociationSemantics.get(currentLoginOwner, "login", String.class, "<no user>")), String.class);
      }
    }
  }

  @Override
  public void waitForPermissionCacheRecalculation() {
  }
}

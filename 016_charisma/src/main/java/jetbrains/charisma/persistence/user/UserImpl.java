package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistent.DraftCommentImpl;
import jetbrains.charisma.persistent.IssueAccessUtil;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.jetpass.pojo.api.authority.profile.LoginUtils;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.mps.webr.userManagement.runtime.user.BaseUserImpl;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.ring.RingUrls;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.security.Permissions;
import jetbrains.youtrack.core.security.Security;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The persistent class of the "User" entity type: a person who logs in (properties login,
 * password, email, fullName, jabberAccountName, banned, root, registered; links profile, groups,
 * userRoles, ...). Permission questions go to the "security" bean; SuperUserImpl and
 * SystemUserImpl override them to always pass.
 */
public class UserImpl extends BaseUserImpl {
  private static String __ENTITY_TYPE__ = "User";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  // ---- construction

  /**
   * Creates a user (with its profile); whoever creates it registers it (XdUser.new, the importer).
   */
  @Override
  protected Entity _constructor(String _entityType_) {
    return _constructor(false, _entityType_);
  }

  /**
   * Creates a user with the given login; not registered.
   */
  protected Entity _constructor(String login, String _entityType_) {
    Entity e = _constructor(_entityType_);
    PrimitiveAssociationSemantics.set(e, "login", login, String.class);
    return e;
  }

  /**
   * Creates a user with its profile and registration time. With skipRegistration the
   * registration handlers are not called: the caller registers the user itself (super users) or
   * the user is imported as it was elsewhere.
   */
  protected Entity _constructor(boolean skipRegistration, String _entityType_) {
    Entity e = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(e, "registered", System.currentTimeMillis(), Long.class);
    PrimitiveAssociationSemantics.set(e, "banned", false, Boolean.class);
    PrimitiveAssociationSemantics.set(e, "root", false, Boolean.class);
    Entity profile = UserProfileImpl.constructor();
    DirectedAssociationSemantics.setToOne(e, "profile", profile);
    DirectedAssociationSemantics.setToOne(profile, "user", e);
    return e;
  }

  protected Entity _constructor(String login, boolean skipRegistration, String _entityType_) {
    Entity e = _constructor(skipRegistration, _entityType_);
    PrimitiveAssociationSemantics.set(e, "login", login, String.class);
    if (!skipRegistration) {
      register(e);
    }
    return e;
  }

  public static Entity constructor(String login) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(login, false, __ENTITY_TYPE__);
  }

  /**
   * @param skipRegistration true to create the user without running the registration handlers
   */
  public static Entity constructor(String login, boolean skipRegistration) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(login, skipRegistration, __ENTITY_TYPE__);
  }

  /**
   * Runs the registration handlers (default groups, saved searches, ...) for the user.
   */
  public void register(Entity entity) {
    ((UserRegistrationHandlers) ServiceLocator.getBean("userRegistrationHandlers")).register(entity);
  }

  // ---- lookups

  public static Iterable<Entity> all() {
    return QueryOperations.queryGetAll(__ENTITY_TYPE__);
  }

  @Nullable
  public static Entity findUser(String login) {
    if (login == null) {
      return null;
    }
    return QueryOperations.getFirst(QueryOperations.query(null, __ENTITY_TYPE__, new PropertyEqual("login", login)));
  }

  @Nullable
  public static Entity findRoot() {
    return QueryOperations.getFirst(QueryOperations.query(null, __ENTITY_TYPE__, new PropertyEqual("root", true)));
  }

  /**
   * The users of the given sequence whose banned flag equals the given one.
   */
  public static Iterable<Entity> filterBanned(Iterable<Entity> users, boolean banned) {
    if (banned) {
      return QueryOperations.query(users, __ENTITY_TYPE__, new PropertyEqual("banned", true));
    }
    // users created before the flag existed have no value, and are not banned
    return QueryOperations.exclude(users, QueryOperations.query(users, __ENTITY_TYPE__, new PropertyEqual("banned", true)));
  }

  /**
   * Finds the user that matches the given values on the properties named in queriedParams (of
   * login, email, password, fullName), or creates one with all the values. A created user is not
   * registered yet: the caller registers it.
   */
  public static Entity findOrCreate(String login, String email, String password, String fullName, String[] queriedParams) {
    Iterable<Entity> found = all();
    for (String param : queriedParams) {
      if ("login".equals(param)) {
        found = QueryOperations.query(found, __ENTITY_TYPE__, new PropertyEqual("login", login));
      } else if ("email".equals(param)) {
        found = QueryOperations.query(found, __ENTITY_TYPE__, new PropertyEqual("email", email));
      } else if ("fullName".equals(param)) {
        found = QueryOperations.query(found, __ENTITY_TYPE__, new PropertyEqual("fullName", fullName));
      } else if ("password".equals(param)) {
        found = QueryOperations.query(found, __ENTITY_TYPE__, new PropertyEqual("password", password));
      } else {
        throw new IllegalArgumentException("Unknown user property: " + param);
      }
    }
    Entity user = QueryOperations.getFirst(found);
    if (!EntityOperations.equals(user, null)) {
      return user;
    }
    // the caller registers the new user (see UserUtil.findOrCreateAndImport)
    user = constructor(login, true);
    PrimitiveAssociationSemantics.set(user, "email", email, String.class);
    PrimitiveAssociationSemantics.setHashed(user, "password", password);
    PrimitiveAssociationSemantics.set(user, "fullName", fullName, String.class);
    return user;
  }

  // ---- kinds of users

  public boolean isGuest(Entity entity) {
    return ((Security) ServiceLocator.getBean("security")).isGuest(entity);
  }

  /**
   * Only the system user type (SystemUserImpl) is a system user.
   */
  public boolean isSystem(Entity entity) {
    return false;
  }

  /**
   * Only the external service user type is a service user.
   */
  public boolean isService(Entity entity) {
    return DnqUtils._instanceOf(entity, "ExternalServiceUser");
  }

  public boolean isRoot(Entity entity) {
    return Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(entity, "root", Boolean.class, null));
  }

  public void markAsRoot(Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "root", true, Boolean.class);
  }

  public boolean isBanned(Entity entity) {
    return Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(entity, "banned", Boolean.class, null));
  }

  public void setBanned(boolean banned, Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "banned", banned, Boolean.class);
  }

  /**
   * Whether the banned flag changed in the current transaction.
   */
  public boolean bannedHasChanges(Entity entity) {
    return EntityOperations.hasChanges(entity, "banned");
  }

  public long getPersistentLocalId(Entity entity) {
    return entity.getId().getLocalId();
  }

  // ---- names

  private static String login(Entity entity) {
    return (String) PrimitiveAssociationSemantics.get(entity, "login", String.class, "<no user>");
  }

  /**
   * The full name, or the login when the user has none.
   */
  public String getVisibleName(Entity entity) {
    String fullName = (String) PrimitiveAssociationSemantics.get(entity, "fullName", String.class, null);
    return fullName == null || fullName.trim().length() == 0 ? login(entity) : fullName;
  }

  /**
   * "Full Name (login)", or the login alone when the user has no full name.
   */
  public String getVisibleNameWithLogin(Entity entity) {
    String fullName = (String) PrimitiveAssociationSemantics.get(entity, "fullName", String.class, null);
    String login = login(entity);
    return fullName == null || fullName.trim().length() == 0 || fullName.equals(login) ? login : fullName + " (" + login + ")";
  }

  /**
   * As getVisibleNameWithLogin, followed by the email when the user has one.
   */
  public String getVisibleNameWithLoginAndEmail(Entity entity) {
    String email = (String) PrimitiveAssociationSemantics.get(entity, "email", String.class, null);
    return email == null || email.length() == 0 ? getVisibleNameWithLogin(entity) : getVisibleNameWithLogin(entity) + " <" + email + ">";
  }

  /**
   * Makes the stored login a valid one (see LoginUtils.fix); when another user already holds
   * the fixed login, the first free numbered variant of it is taken.
   */
  public void fixLogin(Entity entity) {
    String base = LoginUtils.fix(login(entity));
    if (base == null) {
      base = "user";
    }
    String login = base;
    for (int i = 1; isTakenByOther(login, entity); i++) {
      login = LoginUtils.increment(base, i);
    }
    PrimitiveAssociationSemantics.set(entity, "login", login, String.class);
  }

  private static boolean isTakenByOther(String login, Entity entity) {
    Entity holder = findUser(login);
    return !EntityOperations.equals(holder, null) && !EntityOperations.equals(holder, entity);
  }

  public String getAvatarUrl(Entity entity) {
    return ((RingUrls) ServiceLocator.getBean("ringUrls")).getHubUserAvatarUrl(entity);
  }

  public boolean shouldUseMarkdown(Entity entity) {
    return ((UserProfileService) ServiceLocator.getBean("userProfileService")).getGeneralUserProfile(entity).isUseMarkdown();
  }

  // ---- permissions

  public boolean hasPermission(Permission permission, Entity entity) {
    return ((Security) ServiceLocator.getBean("security")).hasPermission(entity, permission);
  }

  public boolean hasPermission(Permission permission, Entity project, Entity entity) {
    return ((Security) ServiceLocator.getBean("security")).hasPermission(entity, permission, project);
  }

  /**
   * Whether the user holds, globally or in some project, a permission for the operation on the
   * persistent class.
   */
  public boolean hasPermission(String persistentClass, Operation operation, Entity entity) {
    for (Permission permission : permissionsFor(persistentClass, operation)) {
      if (hasPermission(permission, entity)) {
        return true;
      }
    }
    return false;
  }

  /**
   * As above, in the given project.
   */
  public boolean hasPermission(String persistentClass, Operation operation, Entity project, Entity entity) {
    for (Permission permission : permissionsFor(persistentClass, operation)) {
      if (hasPermission(permission, project, entity)) {
        return true;
      }
    }
    return false;
  }

  private static List<Permission> permissionsFor(String persistentClass, Operation operation) {
    List<Permission> result = new ArrayList<Permission>();
    for (Permission permission : Permission.values()) {
      if (permission.getPersistentClass().equals(persistentClass) && permission.getOperation() == operation) {
        result.add(permission);
      }
    }
    return result;
  }

  public boolean hasPermissionInAtLeastOneProject(Permission permission, Iterable<Entity> projects, Entity entity) {
    for (Entity project : projects) {
      if (hasPermission(permission, project, entity)) {
        return true;
      }
    }
    return false;
  }

  public boolean hasPermissionInAllProject(Permission permission, Iterable<Entity> projects, Entity entity) {
    for (Entity project : projects) {
      if (!hasPermission(permission, project, entity)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Commands apply changes to issues, so only a user who may update issues in some project can
   * use them.
   */
  public boolean hasAccessToCommands(Entity entity) {
    return !isGuest(entity) && hasPermission(Permission.UPDATE_ISSUE, entity);
  }

  /**
   * Whether forUser may do the operation on this user: everyone may read users; a user may
   * update his own account; otherwise the user permission for the operation is needed.
   */
  public boolean isAccessible(Operation operation, Entity forUser, Entity entity) {
    if (operation == Operation.READ) {
      return true;
    }
    if (operation == Operation.UPDATE && EntityOperations.equals(forUser, entity) && !isGuest(entity)) {
      return true;
    }
    return ((UserImpl) DnqUtils.getPersistentClassInstance(forUser, __ENTITY_TYPE__)).hasPermission(__ENTITY_TYPE__, operation, forUser);
  }

  /**
   * Throws a LogicException with the message unless the check passes for the user.
   */
  public void checkAccess(_FunctionTypes._return_P1_E0<Boolean, Entity> check, String message, Entity entity) {
    if (!Boolean.TRUE.equals(check.invoke(entity))) {
      throw new LogicException(message);
    }
  }

  public Iterable<Entity> getUserRolesInMemory(Entity entity) {
    return Sequence.fromIterable(AssociationSemantics.<Entity>getToMany(entity, "userRoles")).toListSequence();
  }

  @NotNull
  public Iterable<Entity> getPermittedProjectCustomFields(Security.CustomFieldsAccess access, Entity entity) {
    return ((Security) ServiceLocator.getBean("security")).getPermittedProjectCustomFields(entity, access);
  }

  /**
   * The permitted project fields made from the given prototype.
   */
  public Iterable<Entity> getPermittedProjectCustomFields(Security.CustomFieldsAccess access, Entity prototype, Entity entity) {
    return QueryOperations.query(getPermittedProjectCustomFields(access, entity), "ProjectCustomField", new LinkEqual("prototype", prototype));
  }

  /**
   * The issues of the sequence the user may read.
   */
  public Iterable<Entity> applyPermissions(Iterable<Entity> issues, Entity entity) {
    return ((Permissions) ServiceLocator.getBean("permissions")).apply(entity, applyGroupPermissions(issues, entity));
  }

  /**
   * The issues whose visibility restriction (permitted users and groups) lets the user see them.
   */
  protected Iterable<Entity> applyGroupPermissions(Iterable<Entity> issues, final Entity entity) {
    return Sequence.fromIterable(issues).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity issue) {
        return IssueAccessUtil.isSecuredIssueAccessible(issue, entity, null, null);
      }
    });
  }

  // ---- groups

  /**
   * The groups the user is a member of, the all-users group included.
   */
  public Iterable<Entity> getUserGroups(Entity entity) {
    return QueryOperations.union(AssociationSemantics.<Entity>getToMany(entity, "groups"), QueryOperations.singleton(UserGroupImpl.getAllUsersGroup()));
  }

  public Iterable<Entity> getUserGroupsExcludingAllUsersGroup(Entity entity) {
    return AssociationSemantics.<Entity>getToMany(entity, "groups");
  }

  /**
   * The user's groups, sorted by name.
   */
  public Iterable<Entity> getVisibleUserGroupsSorted(Entity entity) {
    return QueryOperations.query(getUserGroups(entity), "UserGroup", new SortByProperty(null, "name", true));
  }

  /**
   * Member of the group itself, of one of its descendant groups, or the all-users group.
   */
  public boolean isInGroup(Entity group, Entity entity) {
    if (EntityOperations.equals(group, null)) {
      return false;
    }
    return QueryOperations.contains(((UserGroupImpl) DnqUtils.getPersistentClassInstance(group, "UserGroup")).getUsersIncludingChildrenGroups(group), entity);
  }

  public boolean isInGroup(String groupName, Entity entity) {
    return isInGroup(UserGroupImpl.findUserGroup(groupName), entity);
  }

  public void addGroup(Entity group, Entity entity) {
    ((Security) ServiceLocator.getBean("security")).addUserToUserGroup(entity, group);
  }

  public void removeGroup(Entity group, Entity entity) {
    ((Security) ServiceLocator.getBean("security")).removeUserFromUserGroup(entity, group);
  }

  // ---- drafts

  /**
   * The user's draft comment to the issue; with create, one is made when there is none,
   * otherwise null is answered then.
   */
  public Entity getCommentDraft(Entity issue, boolean create, Entity entity) {
    if (create) {
      return DraftCommentImpl.getOrCreate(entity, issue);
    }
    return QueryOperations.getFirst(QueryOperations.query(null, "DraftComment", new And(new LinkEqual("owner", entity), new LinkEqual("issue", issue))));
  }
}

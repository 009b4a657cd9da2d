/*
 * Persistent class for SuperUser entities that grants everything. Every permission, operation and
 * group check returns true, group and custom-field queries return all entities of their type, and
 * issue filtering passes its input through unchanged. Creation goes through the static
 * constructor(), which looks up the instance registered by run() and builds the entity.
 */
package jetbrains.charisma.persistence.user;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.security.Security;

import org.jetbrains.annotations.NotNull;

public class SuperUserImpl extends UserImpl {
  private static String __ENTITY_TYPE__ = "SuperUser";

  @Override
  public void run() {
    // Registers this instance under "SuperUser" so that lookups by that type, including
    // constructor(), find it.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    // Calls the UserImpl two-argument constructor with true, then registers the new entity with
    // the user registration handlers before returning it.
    Entity e = super._constructor(true, _entityType_);
    ((UserRegistrationHandlers) ServiceLocator.getBean("userRegistrationHandlers")).register(e);
    return e;
  }

  @Override
  public boolean hasPermission(Permission permission, Entity entity) {
    return true;
  }

  @Override
  public boolean hasPermissionInAtLeastOneProject(Permission permission, Iterable<Entity> projects, Entity entity) {
    return true;
  }

  @Override
  public boolean hasPermissionInAllProject(Permission permission, Iterable<Entity> projects, Entity entity) {
    return true;
  }

  @Override
  public boolean hasPermission(String persistentClass, Operation operation, Entity entity) {
    return true;
  }

  @Override
  public boolean hasPermission(String persistentClass, Operation operation, Entity project, Entity entity) {
    return true;
  }

  @Override
  public boolean hasPermission(Permission permission, Entity project, Entity entity) {
    return true;
  }

  @Override
  public boolean isAccessible(Operation operation, Entity forUser, Entity entity) {
    return true;
  }

  @Override
  public Iterable<Entity> getUserGroupsExcludingAllUsersGroup(Entity entity) {
    // Returns every UserGroup entity with no filtering.
    return QueryOperations.queryGetAll("UserGroup");
  }

  @Override
  public boolean isInGroup(Entity group, Entity entity) {
    return true;
  }

  @Override
  public boolean isInGroup(String groupName, Entity entity) {
    return true;
  }

  @Override
  public Iterable<Entity> getUserGroups(Entity entity) {
    return QueryOperations.queryGetAll("UserGroup");
  }

  @NotNull
  @Override
  public Iterable<Entity> getPermittedProjectCustomFields(Security.CustomFieldsAccess access, Entity entity) {
    return QueryOperations.queryGetAll("ProjectCustomField");
  }

  @Override
  public Iterable<Entity> getPermittedProjectCustomFields(Security.CustomFieldsAccess access, Entity prototype, Entity entity) {
    // Selects ProjectCustomField entities only by their prototype link equalling the argument;
    // access plays no part.
    return QueryOperations.query(null, "ProjectCustomField", new LinkEqual("prototype", prototype));
  }

  @Override
  public Iterable<Entity> applyPermissions(Iterable<Entity> issues, Entity entity) {
    // Issues are returned as given, with no permission filtering; applyGroupPermissions below
    // behaves the same way.
    return issues;
  }

  @Override
  protected Iterable<Entity> applyGroupPermissions(Iterable<Entity> issues, Entity entity) {
    return issues;
  }

  public static Entity constructor() {
    // Relies on the instance registered under this type by run() to build a SuperUser entity.
    return ((SuperUserImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}

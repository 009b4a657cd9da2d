package jetbrains.charisma.persistence.user;

import java.util.HashMap;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;

/**
 * A snapshot of the permissions of all users, filled by the subclass when it is built and read
 * only afterwards: the permission data by handle (users with the same roles and groups share
 * one), and the permission data of each user by user key.
 */
public abstract class BaseUserPermissionsCacheData {
  protected final Map<String, BasePermissionsData> permissions = new HashMap<String, BasePermissionsData>();
  protected final Map<Object, BasePermissionsData> userPermissions = new HashMap<Object, BasePermissionsData>();

  /**
   * The key of a user in userPermissions: the local id of the user entity.
   */
  protected Object getUserKey(Entity user) {
    return user.getId().getLocalId();
  }
}

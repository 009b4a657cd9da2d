package jetbrains.youtrack.core.security;

/**
 * Finds the permission that guards an operation on the entities of a persistent class (bean
 * "permissionAux").
 */
public class PermissionAux {

  /**
   * The permission for the operation on the class named persistentClass (e.g. "Project"), or null
   * when no permission covers that pair.
   */
  public Permission findPermission(String persistentClass, Operation operation) {
    for (Permission permission : Permission.values()) {
      if (permission.getOperation() == operation && persistentClass.equals(permission.getPersistentClass())) {
        return permission;
      }
    }
    return null;
  }
}

/*
 * Security extension with cache setup calls and an init check; getProjects lists projects for a
 * Hub user id and permission, optionally including user groups.
 */
package jetbrains.youtrack.api.ring;

import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.security.Security;

public interface RingSecurity extends Security {
    boolean isInitComplete();

    void initCache();

    void calculatePermissionCache();

    List<Entity> getProjects(String userRingId, Permission permission, boolean applyUserGroups);
}

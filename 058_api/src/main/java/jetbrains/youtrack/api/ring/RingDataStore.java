package jetbrains.youtrack.api.ring;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.core.security.Permission;

public interface RingDataStore {
  /**
   *
   * @param permission
   * @return permission ring id
   */
  String getPermissionRingId(Permission permission);

  /**
   *
   * @param user
   * @return user's ring resource id or null
   */
  String getUserRingId(Entity user);

  String getGroupRingId(Entity group);

  String getProjectRingId(Entity project);

  /**
   * Project ring id and project resource id are distinct values; getProject takes the ring id, not
   * the resource id.
   */
  String getProjectResourceId(Entity project);

  Entity getProject(String projectRingId);

  String getProjectIconUrl(Entity project);

  String getProjectDefaultIconUrl(Entity project);
}

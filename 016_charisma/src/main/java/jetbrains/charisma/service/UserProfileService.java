/*
 * Declares access checks, several profile URL variants, and the general, display, notification and
 * search-request settings that belong to one user entity.
 */
package jetbrains.charisma.service;

import jetbrains.charisma.plugins.DisplayUserProfile;
import jetbrains.charisma.plugins.GeneralUserProfile;
import jetbrains.charisma.plugins.NotificationsUserProfile;
import jetbrains.charisma.smartui.persistent.UserSearchRequest;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.core.security.Operation;

import org.jetbrains.annotations.NotNull;

public interface UserProfileService {
  /**
   * 60 * 1000 = 60000, which is one minute if the unit is milliseconds.
   */
  long DEFAULT_CLEANUP_INTERVAL = 60 * 1000L;

  boolean isProfileAccessible(Operation operation, Entity user);

  String getProfileUrl(@NotNull Entity user);

  String getRelativeProfileUrl(@NotNull Entity user);

  String getAbsoluteProfileUrl(@NotNull Entity user);

  String getNotificationProfileUrl(@NotNull Entity user);

  @NotNull
  GeneralUserProfile getGeneralUserProfile(@NotNull Entity user);

  @NotNull
  DisplayUserProfile getDisplayUserProfile(@NotNull Entity user);

  NotificationsUserProfile getNotificationsProfile(@NotNull Entity user);

  @NotNull
  UserSearchRequest getSearchRequest(@NotNull Entity user);
}

/*
 * Groups the reasons behind a notification into saved-search, tag and mention sets.
 */
package jetbrains.youtrack.api.notifications;

import java.util.Set;

public interface NotificationReason {
  Set<Reason> getSavedSearchReasons();

  Set<Reason> getTagReasons();

  Set<Reason> getMentionReasons();
}

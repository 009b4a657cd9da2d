/*
 * Fixed set of notification headers, each pairing a localization key with a short alias code.
 * getValue resolves the key through the "localizer" bean on every call, so the text comes from the
 * localizer at call time. getAlias returns the constant code unchanged.
 */
package jetbrains.youtrack.api.notifications;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public enum YouTrackNotificationHeader implements NotificationHeader {

  CREATED_ISSUE("CharismaNotificationHeader.New", "CR_IS"),
  ASSIGNED_ISSUE("CharismaNotificationHeader.Assigned", "AS_IS"),
  UPDATED_ISSUE("CharismaNotificationHeader.Updated", "UP_IS"),
  RESOLVED_ISSUE("CharismaNotificationHeader.Resolved", "RS_IS"),
  COMMENTED_ISSUE("CharismaNotificationHeader.Commented", "CM_IS"),
  ISSUE_VOTE("CharismaNotificationHeader.Vote","VT_IS"),
  ISSUE_TAGGED("CharismaNotificationHeader.Tagged", "TA_IS"),
  ISSUE_UNTAGGED("CharismaNotificationHeader.Untagged", "UT_IS"),
  IMPORT_STATUS("CharismaNotificationHeader.Import", "IM_ST"),
  BACKUP_STATUS("CharismaNotificationHeader.Backup", "BK_ST"),
  SIMPLE("CharismaNotificationHeader.Simple", "SM");

  /**
   * Holds a localization key, not the text itself; for example, CREATED_ISSUE holds
   * CharismaNotificationHeader.New with the alias CR_IS.
   */
  String valueId;
  String alias;

  private YouTrackNotificationHeader(String valueId, String alias) {
    this.valueId = valueId;
    this.alias = alias;
  }

  public String getAlias() {
    return alias;
  }

  public String getValue() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(valueId);
  }
}

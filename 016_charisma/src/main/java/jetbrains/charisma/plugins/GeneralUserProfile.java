/*
 * Declares a user's general settings: which features the user has already seen, online-status
 * tracking, batch-apply suggestions, Markdown use, time zone, locale and date format, plus links
 * to a filter folder entity and the user's last created issue.
 */
package jetbrains.charisma.plugins;

import java.util.Locale;

import jetbrains.charisma.smartui.update.Feature;
import jetbrains.exodus.entitystore.Entity;

import org.joda.time.DateTimeZone;

public interface GeneralUserProfile {
  /**
   * Works as a pair with isUnseen; both are keyed by Feature.
   */
  void saveAsSeen(Feature feature);

  boolean isUnseen(Feature feature);

  boolean isTrackOnlineStatus();

  boolean isSuggestBatchSilentApply();

  boolean isUseMarkdown();

  Entity getUser();

  Entity getFilterFolder();

  Entity getLastCreatedIssue();

  DateTimeZone getTimeZone();

  Locale getLocale();

  void setLocale(Locale locale);

  String getDateFieldFormat();

  void setDateFieldFormat(String dateFieldFormat);

  void setTimeZone(DateTimeZone dateTimeZone);

  void setFilterFolder(Entity filterFolder);

  void setLastCreatedIssue(Entity lastCreatedIssue);

  void setTrackOnlineStatus(boolean trackOnlineStatus);

  void setSuggestBatchSilentApply(boolean suggestBatchSilentApply);

  void setUseMarkdown(boolean useMarkdown);
}

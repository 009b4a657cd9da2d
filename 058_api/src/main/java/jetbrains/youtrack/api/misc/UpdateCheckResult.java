/*
 * Outcome of a check for a newer release: a success flag, an update flag, a message and, when an
 * update is found, a release date and download URL. The setters are private, so only this class
 * sets the fields. available builds a fresh instance each time. nothingFoundToUpdate, notAvailable
 * and fail hand out shared localized instances whose message is looked up by key on each
 * getMessage call.
 */
package jetbrains.youtrack.api.misc;

import java.net.UnknownHostException;

import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.core.dates.DateFormats;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeZone;

public class UpdateCheckResult {

  protected static Log log = LogFactory.getLog(UpdateCheckResult.class);

  /**
   * These are shared, so callers get the same object every time; FAIL reuses the unavailable
   * message key but reports success false.
   */
  private static final UpdateCheckResult NOTHING_FOUND_TO_UPDATE = new LocalizedUpdateCheckResult(true, false, "UpdateCheckResult.Nothing_found_to_update");
  private static final UpdateCheckResult UPDATE_INFO_UNAVAILABLE = new LocalizedUpdateCheckResult(true, false, "UpdateCheckResult.Update_info_is_not_available");
  private static final UpdateCheckResult FAIL = new LocalizedUpdateCheckResult(false, false, "UpdateCheckResult.Update_info_is_not_available");

  private boolean mySuccess;
  private boolean myUpdateAvailable;
  private String myMessage;
  /**
   * Stays null unless available parsed a non-empty date.
   */
  private Long myDate;
  private String myDownloadUrl;

  public UpdateCheckResult(boolean success, boolean updateAvailable, String message) {
    setSuccess(success);
    setMessage(message);
    setUpdateAvailable(updateAvailable);
  }

  public boolean getSuccess() {
    return mySuccess;
  }

  private void setSuccess(boolean value) {
    mySuccess = value;
  }

  public boolean getUpdateAvailable() {
    return myUpdateAvailable;
  }

  private void setUpdateAvailable(boolean value) {
    myUpdateAvailable = value;
  }

  public String getMessage() {
    return myMessage;
  }

  private void setMessage(String value) {
    myMessage = value;
  }

  public Long getDate() {
    return myDate;
  }

  private void setDate(Long value) {
    myDate = value;
  }

  public String getDownloadUrl() {
    return myDownloadUrl;
  }

  private void setDownloadUrl(String value) {
    myDownloadUrl = value;
  }

  public static UpdateCheckResult nothingFoundToUpdate() {
    return NOTHING_FOUND_TO_UPDATE;
  }

  public static UpdateCheckResult notAvailable() {
    return UPDATE_INFO_UNAVAILABLE;
  }

  /**
   * Builds a result with both success and update set; the date is parsed with the
   * releaseDateFormat formatter in UTC, and the URL is stored as given.
   */
  public static UpdateCheckResult available(String message, String date, String downloadUrl) {
    UpdateCheckResult result = new UpdateCheckResult(true, true, message);
    if (date != null && date.length() > 0) {

      try {
        // Any parse exception is swallowed, so the date stays null while the update is still
        // reported; for example, an unparseable date string yields success true, update true and
        // date null.
        result.setDate(DateTimeOperations.convert(
            DateTimeOperations.parseDateTime(
                date,
                DateFormats.INSTANCE.getFormatter("releaseDateFormat"),
                DateTimeZone.UTC,
                null,
                null)));
      } catch (Exception ex) {
        // todo: fix DateTimeOperations to allow standard formats parsing
      }
    }

    result.setDownloadUrl(downloadUrl);

    return result;
  }

  /**
   * Logs the exception and returns the shared FAIL result; the exception itself is not kept.
   */
  public static UpdateCheckResult fail(Exception e) {
    // An unresolved host is logged with a fixed line and no stack trace; any other exception is
    // logged with its message and stack trace.
    if (e instanceof UnknownHostException) {
      if (log.isErrorEnabled()) {
        log.error("DNS resord for jetbrains.com cannot be resolved, skipping update check");
      }
    } else {
      if (log.isErrorEnabled()) {
        log.error(e.getMessage(), e);
      }
    }
    return FAIL;
  }

  /**
   * Stores a message key instead of text and passes null to the parent, so myMessage stays null
   * and getMessage is overridden.
   */
  private static class LocalizedUpdateCheckResult extends UpdateCheckResult {
    private String myLocalizationId;

    public LocalizedUpdateCheckResult(boolean success, boolean updateAvailable, String localizationId) {
      super(success, updateAvailable, null);
      setLocalizationId(localizationId);
    }

    @Override
    public String getMessage() {
      // Fetches the localizer bean on every call, so the text is resolved when it is read, not
      // when the shared instance was created.
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(getLocalizationId());
    }

    public String getLocalizationId() {
      return myLocalizationId;
    }

    private void setLocalizationId(String value) {
      myLocalizationId = value;
    }
  }
}

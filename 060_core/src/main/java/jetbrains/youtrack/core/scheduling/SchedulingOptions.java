/*
 * Reads the minimum gaps between hosted cron jobs and between scheduled rules from system
 * properties, in seconds, and uses them to police cron timing. The checks only take effect when
 * the boolean system property jetbrains.youtrack.hosted is true; otherwise isCronJobTooLong always
 * answers false and isNextCronJobAllowed always answers true. Each getter re-reads its property on
 * every call, so a changed property takes effect without a restart.
 */
package jetbrains.youtrack.core.scheduling;

import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeFieldType;

public class SchedulingOptions {
  private static final String MIN_INTERVAL_BETWEEN_CRON_JOBS_FOR_HOSTED_YOUTRACK_PROPERTY = "jetbrains.youtrack.minIntervalBetweenCronJobsForHosted";
  private static final int MIN_INTERVAL_BETWEEN_CRON_JOBS_FOR_HOSTED_YOUTRACK_DEFAULT = 600; //in second
  private static final String MIN_INTERVAL_BETWEEN_SCHEDULE_RULES_FOR_HOSTED_YOUTRACK_PROPERTY = "jetbrains.youtrack.minIntervalBetweenScheduleRulesForHosted";
  private static final int MIN_INTERVAL_BETWEEN_SCHEDULE_RULES_FOR_HOSTED_YOUTRACK_DEFAULT = 60; //in second
  protected static Log log = LogFactory.getLog(SchedulingOptions.class);

  public static int getMinIntervalBetweenScheduledJobsForHostedYouTrack() {
    return getMinIntervalForHostedYouTrack(MIN_INTERVAL_BETWEEN_SCHEDULE_RULES_FOR_HOSTED_YOUTRACK_PROPERTY, MIN_INTERVAL_BETWEEN_SCHEDULE_RULES_FOR_HOSTED_YOUTRACK_DEFAULT);
  }

  public static int getMinIntervalBetweenCronJobsForHostedYouTrack() {
    return getMinIntervalForHostedYouTrack(MIN_INTERVAL_BETWEEN_CRON_JOBS_FOR_HOSTED_YOUTRACK_PROPERTY, MIN_INTERVAL_BETWEEN_CRON_JOBS_FOR_HOSTED_YOUTRACK_DEFAULT);
  }

  /**
   * A missing or empty property yields def; an unparsable one is logged as a warning and also
   * yields def. A parsed zero or negative number is returned as is.
   */
  private static int getMinIntervalForHostedYouTrack(String parameter, int def) {
    int result = def;
    String value = System.getProperty(parameter);
    if (value != null && value.length() > 0) {
      try {
        result = Integer.parseInt(value);
      } catch (NumberFormatException e) {
        if (log.isWarnEnabled()) {
          log.warn("Couldn't parse parameter " +  parameter + " from " + value + ", falling back to " + def, e);
        }
      }
    }
    return result;
  }

  public static boolean isCronJobTooLong(Long startTime) {
    if (isYoutrackHosted() && !DateTimeOperations.isNull(startTime)) {
      // Integer division truncates, so 599999 ms elapsed counts as 599 s and is not yet over a 600
      // s limit.
      long dur = (System.currentTimeMillis() - startTime) / 1000;
      return dur > SchedulingOptions.getMinIntervalBetweenCronJobsForHostedYouTrack();
    }
    return false;
  }

  public static boolean isNextCronJobAllowed(Long prevTime, int minInterval) {
    // A prevTime later than now skips the check and allows the job.
    if (isYoutrackHosted() && !DateTimeOperations.isNull(prevTime) && !DateTimeOperations.compare(prevTime, CompareType.GT, System.currentTimeMillis(), DateTimeFieldType.millisOfSecond())) {
      // The tolerance lets a job that fires slightly early still count as on time.
      final long delta = 10; //tolerance in seconds

      long diff = (System.currentTimeMillis() - prevTime) / 1000;
      // With minInterval 600 the threshold is 590: 595 s since the last run is allowed, 585 s is
      // refused.
      boolean allowed = diff >= minInterval - delta;
      if (!allowed && log.isTraceEnabled()) {
        log.trace("The interval between two cron jobs is less than minimal accepted value: " + diff);
      }
      return allowed;
    }
    return true;
  }

  private static boolean isYoutrackHosted() {
    return Boolean.getBoolean("jetbrains.youtrack.hosted");
  }
}

package jetbrains.charisma.statistics;

import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription;

/**
 * Counts feature usages for the current statistics reporting period, per user and for the whole
 * server. Each method adds the given amount to the feature's counter and returns the new total.
 */
public interface CountersIncrementer {
  long incForUser(StatisticsFeatureDescription feature, long value, String hubUserId);

  long incForServer(StatisticsFeatureDescription feature, long count);
}

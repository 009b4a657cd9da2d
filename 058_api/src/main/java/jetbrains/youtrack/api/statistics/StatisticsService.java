/*
 * Increments feature usage counters per user or per instance, with or without an explicit amount;
 * also reports whether collecting statistics is allowed.
 */
package jetbrains.youtrack.api.statistics;

public interface StatisticsService {
  public long incForUser(StatisticsFeatureDescription feature, long incrementAmount);
  public long incForUser(StatisticsFeatureDescription feature);
  public long incForInstance(StatisticsFeatureDescription feature, long incrementAmount);
  public long incForInstance(StatisticsFeatureDescription feature);
  public Boolean isAllowedToCollectStat();
}

package jetbrains.youtrack.maintenance.statisics

/**
 * Hands the counts of the reporting period that ends now over to the statistics report, each with
 * the time the period started (-1 when nothing was counted since start-up), and starts a new
 * period.
 */
interface IncrementalStatisticsProvider {
    fun dropAndGetServerCounters(): Pair<Long, FeatureUsagesCounter>

    /**
     * The counts by user service user id.
     */
    fun dropAndGetUserCounters(): Pair<Long, Map<String, FeatureUsagesCounter>>
}

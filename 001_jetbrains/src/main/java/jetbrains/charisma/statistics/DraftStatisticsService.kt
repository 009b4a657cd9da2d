/*
 * Declares one call that reports a draft-creation time and which UI was used.
 */
package jetbrains.charisma.statistics

interface DraftStatisticsService {
    fun reportDraftCreation(time: Long, newUi: Boolean)
}

/*
 * Sends server statistics on a cron schedule. Each run first calls shouldExecute, which allows it
 * only when the statistics service permits collection, and treats a RuntimeException there as "not
 * allowed". The send itself logs any failure and never lets it propagate.
 */
package jetbrains.youtrack.maintenance.scheduling

import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.charisma.main.ConfigurationUtil
import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.scheduling.LocalCronScheduling
import jetbrains.youtrack.api.statistics.StatisticsService
import jetbrains.youtrack.maintenance.statisics.StatisticsReporter

import java.util.Random

import mu.KLogging

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
@LocalScoped
open class SendServerStatisticsScheduling : LocalCronScheduling() {

    @Autowired
    private lateinit var statService: StatisticsService
    @Autowired
    private lateinit var statisticsReporter: StatisticsReporter

    /**
     * The minute is random from 0 to 59 and is fixed once per instance by lazy, so for example 17
     * fires at 00:17, 05:17, 10:17, 15:17 and 20:17 each day.
     */
    override val cron by lazy {
        "0 ${Random().nextInt(60)} 0/5 * * ?"
    }

    companion object : KLogging()

    override fun execute() {
        logger.info {
            "Start sending server statistics for ${
            if (ConfigurationUtil.isYoutrackHosted()) "hosted ${ConfigurationParameter.getParameter("domain")}" else "standalone"
            }"
        }
        try {
            statisticsReporter.sendServerStat()
        } catch (e: Throwable) {
            logger.warn(e) { "Error during sending server statistics" }
        }
    }

    override fun shouldExecute(): Boolean {
        val allowedToCollectStat = try {
            statService.isAllowedToCollectStat()
        } catch (e: RuntimeException) {
            false
        }
        return allowedToCollectStat
    }
}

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

/**
 * Sends user statistics every two hours. shouldExecute lets a run proceed only when the statistics
 * service permits collection, and treats a RuntimeException as refusal. execute logs whether the
 * instance is hosted, with its domain, or standalone, then sends and only logs any failure.
 */
@Service
@LocalScoped
open class SendUserStatisticsScheduling : LocalCronScheduling() {

    @Autowired
    private lateinit var statService: StatisticsService
    @Autowired
    private lateinit var statisticsReporter: StatisticsReporter

    /**
     * The minute is random from 0 to 59 and stays fixed once lazy computes it, so for example 42
     * fires at 00:42, 02:42 and so on up to 22:42.
     */
    override val cron by lazy {
        "0 ${Random().nextInt(60)} 0/2 * * ?"
    }

    companion object : KLogging()

    override fun execute() {
        logger.info {
            "Start sending user statistics for ${
            if (ConfigurationUtil.isYoutrackHosted()) "hosted ${ConfigurationParameter.getParameter("domain")}" else "standalone"
            }"
        }
        try {
            statisticsReporter.sendUsersStat()
        } catch (ex: Throwable) {
            logger.warn(ex) { "Error during sending user statistics" }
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

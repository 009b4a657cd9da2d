/*
 * Sends usage statistics to a remote collector as form-encoded POSTs: per-user feature counters
 * and server-wide counters are read and reset by the counters provider, given a UTC time window,
 * joined with a common parameter string and posted asynchronously. The HTTP target is built once
 * after construction, so `init` must run before either send method. Both send methods follow the
 * same path: read counters, format start and end times, collect common data, then hand each
 * payload to `sendData`, whose callback only logs the result.
 */
package jetbrains.youtrack.maintenance.statisics

import jetbrains.exodus.database.transactional
import javax.annotation.PostConstruct
import javax.ws.rs.client.ClientBuilder
import javax.ws.rs.client.Entity
import javax.ws.rs.client.InvocationCallback
import javax.ws.rs.client.WebTarget
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.charisma.main.ConfigurationUtil
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.charisma.statistics.StatisticsCommonParamsProvider
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

import mu.KLogging

import org.glassfish.jersey.client.ClientProperties
import org.glassfish.jersey.internal.util.collection.MultivaluedStringMap
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
public class StatisticsReporter {
    private lateinit var resource: WebTarget

    companion object : KLogging() {
        private val STAT_URL_PARAMETER = "jetbrains.youtrack.statistics.url"
        private val DEFAULT_STAT_URL = "https://usage-reports.example:8099"

        /**
         * The statistics URL can be overridden by configuration; the default applies only when the
         * parameter is absent.
         */
        private fun getStatisticsServiceUrl(): String {
            return ConfigurationParameter.getParameter(STAT_URL_PARAMETER, DEFAULT_STAT_URL)
        }

        /**
         * Reads the installation UUID inside a transaction on the transient store; `!!` throws if
         * the metadata has no UUID.
         */
        private fun getUuid(): String {
            return DnqUtils.getTransientStore().transactional<String> {
                xdApplicationMetaData.uuid!!
            }
        }
    }

    @Autowired
    private lateinit var commonParameters: Collection<StatisticsCommonParamsProvider>

    /**
     * A new formatter is built on each access; it prints UTC time without milliseconds, so epoch 0
     * becomes "1970-01-01T00:00:00".
     */
    private val dateTimeFormatter: DateTimeFormatter
        get() = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss").withZoneUTC()

    /**
     * The provider is looked up by bean name on every access rather than injected.
     */
    private val statisticsProvider: IncrementalStatisticsProvider
        get() = ServiceLocator.getBean("countersIncrementer") as IncrementalStatisticsProvider

    /**
     * Runs once after construction; `resource` is lateinit, so sending before this throws.
     */
    @PostConstruct
    private fun init() {
        // Hosted installations get two async threads and others one, which limits how many posts
        // run at once.
        val threadsCount = if (ConfigurationUtil.isYoutrackHosted()) 2 else 1
        val client = ClientBuilder.newBuilder()
                .property(ClientProperties.CONNECT_TIMEOUT, 20_000)
                .property(ClientProperties.READ_TIMEOUT, 20_000)
                .property(ClientProperties.ASYNC_THREADPOOL_SIZE, threadsCount)
                .build()
        resource = client.target(getStatisticsServiceUrl())
    }

    fun sendUsersStat() {
        // `first` is the previous drop time in millis, or -1 when there was none; `second` maps
        // each ring user id to that user's counters.
        val data = statisticsProvider.dropAndGetUserCounters()
        var startTime = applyDateFormat(data.first.toLong())
        val closeTime = applyDateFormat(System.currentTimeMillis())
        val common = collectCommonData()
        // no counters and no previous drop: report the last 5 hours
        if (data.second.isEmpty() && data.first == -1L) {
            // 5 hours is 5 * 1000 * 60 * 60 = 18,000,000 ms before now.
            startTime = applyDateFormat(System.currentTimeMillis() - 5 * 1000 * 60 * 60)
        }
        data.second.forEach { (ringUserId, counter) ->
            sendUserStat(ringUserId, counter, startTime, closeTime, common)
        }
    }

    private fun sendUserStat(ringUserId: String, counter: FeatureUsagesCounter, start: String, close: String, common : String) {
        val content = counter.toFormUrlEncodedData()
        sendData(ringUserId, content, common, start, close)
    }

    fun sendServerStat() {
        val data = statisticsProvider.dropAndGetServerCounters()
        val content = data.second.toFormUrlEncodedData()
        var startTime = applyDateFormat(data.first.toLong())
        val closeTime = applyDateFormat(System.currentTimeMillis())
        val common = collectCommonData()
        // no previous drop: report the last 12 hours
        if (data.first == -1L) {
            // 12 hours is 43,200,000 ms before now; without this the window would start just
            // before the epoch.
            startTime = applyDateFormat(System.currentTimeMillis() - 12 * 1000 * 60 * 60)
        }
        // For server data the installation UUID fills both the user and the installation field.
        sendData(getUuid(), content, common, startTime, closeTime)
    }

    private fun sendData(userId: String, content: String, common: String, start: String, close: String) {
        val requestEntity = MultivaluedStringMap().apply {
            putSingle("ytsa-UserUUID", userId)
            putSingle("ytsa-InstUUID", getUuid())
            putSingle("ytsa-StartDate", start)
            putSingle("ytsa-EndDate", close)
            putSingle("ytsa-Content", content)
            putSingle("ytsa-Common", common)
        }
        val totalSize = content.length + common.length
        // The post is asynchronous, so `sendData` returns before the reply; failures are only
        // logged and never retried, and the dropped counters are not restored.
        resource.request().async().post(Entity.entity(requestEntity, MediaType.APPLICATION_FORM_URLENCODED)
                , object : InvocationCallback<Response> {
            override fun completed(response: Response?) {
                logger.trace("Successful sending statistics. Size $totalSize")
            }

            override fun failed(throwable: Throwable?) {
                logger.error("Unsuccessful sending statistics because of ${throwable?.message} Size $totalSize")
            }
        })
    }

    private fun collectCommonData(): String {
        val startTime = System.currentTimeMillis()
        // Each provider contributes its int, then bool, then string params as "key=value" joined
        // by commas, and providers are separated by semicolons, e.g. "a=1,b=true;c=x". A provider
        // with no params adds an empty segment.
        val common = commonParameters.joinToString(";") {
            val list = ArrayList<String>()
            list.addAll((it.intParams).asSequence().map { "${it.key}=${it.value}" })
            list.addAll((it.boolParams).asSequence().map { "${it.key}=${it.value}" })
            list.addAll((it.stringParams).asSequence().map { "${it.key}=${it.value}" })
            list.joinToString(",")
        }
        logger.trace { "Common data collecting took ${System.currentTimeMillis() - startTime} ms" }
        return common
    }

    private fun applyDateFormat(time: Long): String {
        return dateTimeFormatter.print(DateTime(time))
    }

}

/*
 * Chooses the query cancelling policy for the calling thread. Inside a web request that is not
 * streamed, a policy is built from the request start time. Its timeout comes from the first
 * settings prefix that matches the request path, but only when dynamic mode is on. Outside a
 * request, only the report job processor's dispatcher thread gets the injected report policy. The
 * shared stopTheWorld timestamp lets kickAll cut short older queries, and cancelling throws
 * ProcessingTookTooLongException.
 */
package jetbrains.charisma.maintenance

import javax.servlet.http.HttpServletRequest

import jetbrains.exodus.core.execution.MultiThreadDelegatingJobProcessor
import jetbrains.exodus.entitystore.QueryCancellingPolicy
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.TransientQueryCancellingPolicyProvider

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

import webr.framework.controller.BaseApplication

@Service("transientQueryCancellingPolicyProvider")
class QueryCancellingPolicyProviderImpl(@Autowired private val reportPolicy: QueryCancellingPolicy) : TransientQueryCancellingPolicyProvider {

    /**
     * Looked up from the service locator on each access rather than injected.
     */
    private val reportJobProcessor: MultiThreadDelegatingJobProcessor
    get() = ServiceLocator.getBean("reportJobProcessor") as MultiThreadDelegatingJobProcessor

    private val settings: QueryCancellingPolicySettings
        get() = ServiceLocator.getBean("QueryCancelling") as QueryCancellingPolicySettings


    override fun getQueryCancellingPolicy(): QueryCancellingPolicy? {
        val request = BaseApplication.getRequest()
        return if (request != null) {
            // Streamed responses get no policy from this provider, so their queries are not
            // cancelled here.
            if (BaseApplication.getStreamedOutput() == true) {
                null
            } else {
                // Without a recorded start time the result is null.
                BaseApplication.getStartRequestProcessingTime()
                        ?.let { startedTime ->
                            computeDynamicPolicy(startedTime, request)
                        }
            }
        } else {
            // Outside a request, only the report processor's dispatcher thread is limited; any
            // other thread gets null.
            if (reportJobProcessor.isDispatcherThread) {
                reportPolicy
            } else {
                null
            }
        }
    }

    private fun computeDynamicPolicy(startedTime: Long, request: HttpServletRequest): Policy {
        if (ENABLE_DYNAMIC) {
            val path = request.pathInfo
            val customizations = settings.state
            // Map iteration order decides which prefix wins when several match: a path "/issues/x"
            // matches both "/issue" and "/issues", giving 15 s or 25 s.
            for ((key, value) in customizations) {
                if (path.startsWith(key)) {
                    return Policy(startedTime, timeOut = value)
                }
            }
        }
        return Policy(startedTime)
    }

    private class Policy(val startedTime: Long, val timeOut: Long = TIMEOUT) : QueryCancellingPolicy {
        override fun needToCancel(): Boolean {
            val duration = System.currentTimeMillis() - startedTime

            // queries started before the last "kick all" are cancelled once they run longer than 900 ms
            if (ENABLE_DYNAMIC
                    && duration > 900
                    && startedTime < jetbrains.charisma.maintenance.stopTheWorld) {
                return true
            }

            // With the default timeout, a query that has run for 300001 ms returns true.
            return duration > timeOut
        }

        override fun doCancel() {
            throw ProcessingTookTooLongException()
        }
    }

    companion object {
        private val DEFAULT_TIMEOUT = 300000L
        /**
         * Read once from a system property when the class loads, in milliseconds; the default
         * 300000 is five minutes.
         */
        private val TIMEOUT: Long = java.lang.Long.getLong("jetbains.webr.uiQueryCancellingPolicyTimeout", DEFAULT_TIMEOUT)
        /**
         * False unless the system property is "true"; it also decides whether the settings map is
         * filled.
         */
        internal val ENABLE_DYNAMIC = java.lang.Boolean.getBoolean("jetbains.webr.enableDynamicCancellingPolicy")
    }
}

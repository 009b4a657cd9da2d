/*
 * Serves as a Quartz ThreadPool that owns no threads and hands each runnable to the shared
 * processor from getQuartzJobProcessor. The processor's thread count is reported as the pool size,
 * initialize starts the processor, and shutdown leaves it running. For JobRunShell runnables, the
 * private "jec" field is read by reflection so the queued job carries the Quartz job's name and
 * group.
 */
package jetbrains.charisma.scheduling

import java.lang.reflect.Field
import java.util.concurrent.atomic.AtomicReference
import jetbrains.exodus.core.execution.RunnableJob
import mu.KLogging
import org.quartz.JobExecutionContext
import org.quartz.core.JobRunShell
import org.quartz.spi.ThreadPool

class QuartzSharedAsyncThreadPool : ThreadPool {
    companion object : KLogging()

    /**
     * Caches the reflective Field for "jec"; it stays null until the first JobRunShell arrives.
     */
    private val contextField = AtomicReference<Field?>()

    override fun getPoolSize(): Int {
        return getQuartzJobProcessor().threadCount
    }

    override fun shutdown(waitForJobsToComplete: Boolean) {
        // noop, to not stop shared thread pool
    }

    override fun initialize() {
        getQuartzJobProcessor().start()
    }

    /**
     * Returns the thread count at once, without waiting for a thread to become free.
     */
    override fun blockForAvailableThreads(): Int {
        return getQuartzJobProcessor().threadCount
    }

    /**
     * Returns true whatever happens, even for a null runnable or a refused job, which is only
     * logged.
     */
    override fun runInThread(runnable: Runnable?): Boolean {
        runnable?.also {
            val context = if (runnable is JobRunShell) getJobExecutionContext(runnable) else null

            val job = if (context != null) {
                val jobName = context.jobDetail.key.name
                val jobGroup = context.jobDetail.key.group
                object : RunnableJob(runnable) {
                    override fun getName() = jobName
                    override fun getGroup() = jobGroup
                }
            } else {
                RunnableJob(runnable)
            }

            val queued = getQuartzJobProcessor().queue(job)
            if (!queued) {
                logger.warn("For some reason job ${job.name} of group ${job.group} was not queued")
            }
            val pendingJobs = getQuartzJobProcessor().pendingJobs()
            // Warns only at exact multiples of 100, such as 100 or 200 but not 150, which keeps
            // the log quiet while the backlog grows.
            if (pendingJobs > 0 && pendingJobs % 100 == 0) {
                logger.warn("There are $pendingJobs pending jobs in QuartzJobProcessor")
            }
        }
        return true
    }

    override fun setInstanceName(schedName: String?) {

    }

    override fun setInstanceId(schedInstId: String?) {

    }

    // JobRunShell keeps its execution context in a private field
    private fun getJobExecutionContext(receiver: JobRunShell): JobExecutionContext? {
        return getCachedField(receiver, contextField, "jec").get(receiver) as JobExecutionContext?
    }

    /**
     * The field is looked up on the first object's class and reused afterwards. Concurrent first
     * calls may each look it up, and each stores the same field.
     */
    private fun getCachedField(obj: Any, ref: AtomicReference<Field?>, fieldName: String): Field {
        var f = ref.get()
        if (f == null) {
            f = obj.javaClass.getDeclaredField(fieldName)
            f.isAccessible = true
            ref.set(f)
        }
        return f!!
    }
}

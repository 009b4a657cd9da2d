/*
 * Base for Quartz jobs that also act as application lifecycle listeners. start builds the trigger
 * inside this instance's captured bean container and schedules the job that quartzFactory creates.
 * stop unschedules by trigger key. reschedule rebuilds the trigger, then either replaces the
 * existing one or falls back to start. When Quartz fires, execute(context) runs the subclass's
 * execute() inside the stored job's container.
 */
package jetbrains.charisma.scheduling

import jetbrains.youtrack.api.application.AppLifecycleListener
import mu.KLogging
import org.quartz.Job
import org.quartz.JobExecutionContext
import org.quartz.Scheduler
import org.quartz.SchedulerException
import org.quartz.Trigger
import org.springframework.beans.factory.annotation.Autowired
import webr.framework.controller.BeanContainer
import webr.framework.controller.WebLocalScope

abstract class LocalScheduling : Job, AppLifecycleListener {

    /**
     * This private field shadows the top-level quartzScheduler property inside this class.
     */
    @Autowired //quartz schedule
    private lateinit var quartzScheduler: Scheduler

    @Autowired
    protected lateinit var quartzFactory: QuartzParametersFactory

    /**
     * Volatile because it is written inside the synchronized updateTrigger but read without the
     * lock in stop and reschedule.
     */
    @Volatile
    protected lateinit var trigger: Trigger

    /**
     * Captured on first access from whichever container WebLocalScope reports on that thread.
     */
    private val beanContainer: BeanContainer by lazy {
        WebLocalScope.getContainer()
    }

    companion object : KLogging() {
        /**
         * Job data map key. execute casts the value stored under it to LocalScheduling, so any
         * other type throws ClassCastException.
         */
        const val beanReference = "beanReference"
    }

    val name: String
        get() = javaClass.simpleName

    open fun shouldSchedule(): Boolean {
        return true
    }

    open fun shouldExecute(): Boolean {
        return true
    }

    open override fun start() {
        try {
            // The trigger is built even when shouldSchedule() is false, so stop later sees an
            // initialized trigger whose key was never scheduled.
            updateTrigger()
            if (shouldSchedule()) {
                val job = quartzFactory.newJob(this)
                quartzScheduler.scheduleJob(job, trigger)
                logger.info { "$name started." }
            }
        } catch (e: SchedulerException) {
            logger.error(e) { "job $name can't be scheduled, internal error." }
        }
    }

    open override fun stop() {
        try {
            // The isInitialized guard keeps stop before start from throwing. A scheduler that is
            // already shut down is skipped.
            if (!quartzScheduler.isShutdown && ::trigger.isInitialized) {
                logger.info { "stopping '$name'" }
                quartzScheduler.unscheduleJob(trigger.key)
                logger.info { "'$name' stopped" }
            }
        } catch (e: SchedulerException) {
            // Unlike start and reschedule, stop propagates scheduler failures to its caller.
            throw RuntimeException(e)
        }

    }

    open fun reschedule() {
        try {
            updateTrigger()
            // If the key is absent, for example because shouldSchedule() was false earlier, start
            // builds the trigger a second time and checks shouldSchedule() again.
            if (quartzScheduler.checkExists(trigger.key)) {
                val date = quartzScheduler.rescheduleJob(trigger.key, trigger)
                if (date == null) {
                    logger.error("job $name can't be rescheduled!")
                } else {
                    logger.info("job $name rescheduled at $date")
                }
            } else {
                start()
            }
        } catch (e: SchedulerException) {
            logger.error(e) { "job $name can't be rescheduled." }
        } catch (e: UnsupportedOperationException) {
            logger.error(e) { "job $name can't be rescheduled." }
        }

    }

    abstract fun createTrigger(): Trigger

    private fun updateTrigger() {
        // Locking on this keeps concurrent start and reschedule calls from interleaving the
        // thread-local container swap.
        synchronized(this) {
            val oldContainer = WebLocalScope.getContainerDontCreate()
            WebLocalScope.setLocalBeanContainer(beanContainer)
            try {
                trigger = createTrigger()
            } finally {
                // Restores the thread's previous container, or clears it, so this job's container
                // does not leak to later work on the thread.
                if (oldContainer != null) {
                    WebLocalScope.setLocalBeanContainer(oldContainer)
                } else {
                    WebLocalScope.removeLocalBeanContainer()
                }
            }
        }
    }

    abstract fun execute()

    override fun execute(context: JobExecutionContext) {
        // The job looked up here, not this, supplies shouldExecute, execute and the container.
        val job = context.jobDetail.jobDataMap.get(beanReference) as LocalScheduling
        asLocalRunnable(job.beanContainer, Runnable {
            if (job.shouldExecute()) {
                job.execute()
            }
        }).run()
    }
}

/*
 * Builds Quartz jobs and triggers for LocalScheduling instances, each keyed by the job's name in
 * the domainName group.
 */
package jetbrains.charisma.scheduling

import jetbrains.charisma.main.domainName
import org.quartz.CronExpression
import org.quartz.CronScheduleBuilder
import org.quartz.JobBuilder
import org.quartz.JobDataMap
import org.quartz.JobDetail
import org.quartz.ScheduleBuilder
import org.quartz.Trigger
import org.quartz.TriggerBuilder
import org.springframework.stereotype.Service

@Service
class QuartzParametersFactory {
    fun newTrigger(job: LocalScheduling, cron: String): Trigger {
        // The CronExpression constructor throws ParseException for an invalid cron string, before
        // any trigger is built.
        return newTrigger(job, CronScheduleBuilder.cronSchedule(CronExpression(cron)))
    }

    fun newTrigger(job: LocalScheduling, schedule: ScheduleBuilder<out Trigger>): Trigger {
        // forJob takes only the key of the new detail, so the trigger and job share name and
        // group.
        val trigger = TriggerBuilder.newTrigger().withIdentity(job.name, domainName)
                .forJob(newJob(job))
                .withSchedule(schedule).build()

        return trigger
    }

    fun newJob(job: LocalScheduling): JobDetail {
        // The job's runtime class is scheduled, and the instance itself travels in the data map
        // under "beanReference"; non-durable means Quartz drops the job once no trigger refers to
        // it.
        val detail = JobBuilder.newJob(job.javaClass)
                .withIdentity(job.name, domainName)
                .usingJobData(JobDataMap(mapOf("beanReference" to job)))
                .storeDurably(false).build()
        return detail
    }
}

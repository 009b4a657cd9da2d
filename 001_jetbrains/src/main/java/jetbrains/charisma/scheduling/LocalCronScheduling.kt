/*
 * Specialises LocalScheduling to cron-driven jobs: the trigger is built from the subclass's cron
 * expression. A ParseException reaching start or reschedule is logged with its error offset and
 * not rethrown, so a bad expression leaves that one job unscheduled.
 */
package jetbrains.charisma.scheduling

import java.text.ParseException
import org.quartz.DisallowConcurrentExecution
import org.quartz.Trigger

@DisallowConcurrentExecution
abstract class LocalCronScheduling : LocalScheduling() {
    abstract val cron: String

    override fun start() {
        try {
            logger.info { "starting '$name' with '$cron'." }
            super.start()
        } catch (e: ParseException) {
            logger.error { "job $name can't be scheduled, error parsing cron $cron at offset ${e.errorOffset}." }
        }

    }

    override fun reschedule() {
        try {
            super.reschedule()
        } catch (e: ParseException) {
            logger.error { "job $name can't be rescheduled, error parsing cron $cron at offset ${e.errorOffset}." }
        }

    }

    /**
     * Runs inside updateTrigger, under the bean container captured by LocalScheduling.
     */
    override fun createTrigger(): Trigger = quartzFactory.newTrigger(this, cron)

}

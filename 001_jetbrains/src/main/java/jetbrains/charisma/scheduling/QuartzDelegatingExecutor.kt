package jetbrains.charisma.scheduling

import java.util.concurrent.Executor
import jetbrains.exodus.core.execution.RunnableJob
import org.springframework.core.task.TaskExecutor

class QuartzDelegatingExecutor : Executor, TaskExecutor {

    /**
     * Returns without waiting; r runs later on the quartz job processor.
     */
    override fun execute(r: Runnable) {
        // the job queues itself on the processor passed to its constructor
        RunnableJob(getQuartzJobProcessor(), r)
    }
}

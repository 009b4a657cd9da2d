package jetbrains.jetpass.hub2hub.jobs

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger
import jetbrains.exodus.database.TransientEntityChange
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.database.TransientStoreSessionListener
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException
import jetbrains.jetpass.dnq.SpringStoreContainer
import mu.KLogging

/**
 * Runs the import jobs in the background. A job queued in a transaction starts once the
 * transaction has written its changes, so the job sees the phase its maker moved the import to.
 */
object JobFactory : KLogging() {
    private val threadCount = AtomicInteger()
    private val pool: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "hub2hub-job-${threadCount.incrementAndGet()}").apply { isDaemon = true }
    }
    private val jobs = ConcurrentHashMap<String, Pair<Job, Future<*>?>>()

    /** Runs the job; a job with the same id that is still running is finished first. */
    fun queue(job: Job) {
        finish(job.id)
        jobs[job.id] = job to null
        val store = SpringStoreContainer.store
        val session = store.threadSession
        if (session == null || !session.isOpened) {
            start(job)
            return
        }
        store.addListener(object : TransientStoreSessionListener {
            override fun flushed(s: TransientStoreSession, changedEntities: MutableSet<TransientEntityChange>?) {
                if (s === session) {
                    store.removeListener(this)
                    start(job)
                } else if (!session.isOpened) {
                    // The session was aborted: its job never starts.
                    store.removeListener(this)
                    forget(job)
                }
            }

            override fun beforeFlushBeforeConstraints(s: TransientStoreSession, changedEntities: MutableSet<TransientEntityChange>?) = Unit
            override fun beforeFlushAfterConstraints(s: TransientStoreSession, changedEntities: MutableSet<TransientEntityChange>?) = Unit
            override fun afterConstraintsFail(s: TransientStoreSession, exceptions: MutableSet<DataIntegrityViolationException>) {
                if (s === session) {
                    store.removeListener(this)
                    forget(job)
                }
            }
        })
    }

    /** Stops the job with the id, if one runs. */
    fun finish(id: String) {
        val (job, future) = jobs.remove(id) ?: return
        logger.info { "Finishing job $id" }
        job.finish()
        future?.cancel(true)
    }

    private fun forget(job: Job) {
        jobs.computeIfPresent(job.id) { _, entry -> if (entry.first === job) null else entry }
    }

    private fun start(job: Job) {
        if (jobs[job.id]?.first !== job) return
        val future = pool.submit {
            try {
                job.run()
            } finally {
                forget(job)
            }
        }
        jobs.computeIfPresent(job.id) { _, entry -> if (entry.first === job) job to future else entry }
    }
}

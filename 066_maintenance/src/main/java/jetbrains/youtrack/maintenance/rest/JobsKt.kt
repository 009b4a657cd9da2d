/*
 * Counts a job processor's queued work by summing immediate and timed jobs.
 */
@file:JvmName("JobsKt")

package jetbrains.youtrack.maintenance.rest

import jetbrains.exodus.core.execution.JobProcessor

internal fun JobProcessor.getJobs() = pendingJobs() + pendingTimedJobs()

/*
 * Stand-in for the tracker's workflow engine (the rules and state machines that projects attach to
 * their issues), which this build does not hold: no workflow is ever attached, so a flush has no
 * rule to run and an issue no state machine to plan. It keeps the threads that ask to be ignored,
 * as the callers pair addIgnoreThread with removeIgnoreThread.
 */
package jetbrains.youtrack.workflow

import jetbrains.exodus.database.TransientEntityChange
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.workflow.configuration.WorkflowIssueListener

class WorkflowIssueListenerStandIn : WorkflowIssueListener {
    private val ignored = ThreadLocal.withInitial { 0 }

    fun isIgnoreThread() = ignored.get() > 0

    override fun addIgnoreThread() = ignored.set(ignored.get() + 1)

    override fun removeIgnoreThread() = ignored.set(maxOf(0, ignored.get() - 1))

    override fun planStatemachineTimeEvents(issue: Entity) {}

    override fun beforeFlushBeforeConstraints(session: TransientStoreSession, changedEntities: Set<TransientEntityChange>?) {}

    override fun beforeFlushAfterConstraints(session: TransientStoreSession, changedEntities: Set<TransientEntityChange>?) {}

    override fun flushed(session: TransientStoreSession, changedEntities: Set<TransientEntityChange>?) {}

    override fun afterConstraintsFail(session: TransientStoreSession, exceptions: Set<DataIntegrityViolationException>) {}
}

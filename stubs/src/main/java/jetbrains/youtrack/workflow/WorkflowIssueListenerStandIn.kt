/*
 * Stand-in for the tracker's workflow engine (the rules and state machines that projects attach to
 * their issues), which this build does not hold: no workflow is ever attached, so a flush has no
 * rule to run, an issue no state machine to plan and a thread nothing to be spared.
 */
package jetbrains.youtrack.workflow

import jetbrains.exodus.database.TransientEntityChange
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.workflow.configuration.WorkflowIssueListener

class WorkflowIssueListenerStandIn : WorkflowIssueListener {
    override fun addIgnoreThread() {}

    override fun removeIgnoreThread() {}

    override fun planStatemachineTimeEvents(issue: Entity) {}

    override fun beforeFlushBeforeConstraints(session: TransientStoreSession, changedEntities: Set<TransientEntityChange>?) {}

    override fun beforeFlushAfterConstraints(session: TransientStoreSession, changedEntities: Set<TransientEntityChange>?) {}

    override fun flushed(session: TransientStoreSession, changedEntities: Set<TransientEntityChange>?) {}

    override fun afterConstraintsFail(session: TransientStoreSession, exceptions: Set<DataIntegrityViolationException>) {}
}

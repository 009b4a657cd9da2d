/*
 * Manages issue drafts: clearing them, deriving a title, resolving a draft id for the current
 * user, and turning a draft into a reported issue. Reporting runs the required-field check first.
 * It then runs the workflow before-flush hooks on a simulated draftOwner removal to get the
 * project number. Next it clones the draft into the new issue while the workflow listener ignores
 * this thread and issue updates are disabled. Finally it marks the draft deleted, updates linked
 * issues and records statistics.
 */
package jetbrains.charisma.service

import jetbrains.charisma.links.persistent.IssueLinkPrototypeUtil
import jetbrains.charisma.persistence.customfields.RequiredFieldsChecker
import jetbrains.charisma.persistence.user.DraftFlushException
import jetbrains.charisma.persistence.user.DraftRemover
import jetbrains.charisma.persistent.IssueImpl
import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.persistent.permissions
import jetbrains.charisma.statistics.draftStatisticsService
import jetbrains.exodus.database.EntityChangeType
import jetbrains.exodus.database.LinkChange
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityChange
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException
import jetbrains.mps.webr.runtime.converter.TypeConvertManager
import jetbrains.mps.webr.runtime.templateComponent.LogicException
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.features.FeatureFlag
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription
import jetbrains.youtrack.api.statistics.statisticsService
import jetbrains.youtrack.api.workflow.configuration.WorkflowIssueListener
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser

import javax.annotation.Resource

import kotlinx.dnq.toXd
import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.roughSize

import mu.KLogging

import org.springframework.stereotype.Service

import webr.framework.controller.BaseApplication

@Service("draftService")
class DraftService : jetbrains.charisma.persistence.user.DraftService {
    @Resource
    lateinit var workflowIssueListener: WorkflowIssueListener

    @Resource
    lateinit var typeConvertManager: TypeConvertManager

    @Resource
    lateinit var requiredFieldsChecker: RequiredFieldsChecker

    /**
     * Looked up from the ServiceLocator on every access instead of being injected.
     */
    private val draftRemover: DraftRemover
        get() = ServiceLocator.getBean("draftRemover") as DraftRemover

    /**
     * The clear and its flush run while the workflow listener ignores this thread, so workflow
     * does not react to the emptied fields. The tmp flag is then set and flushed after the
     * listener is restored.
     */
    override fun clearDraft(draft: Entity): Entity {
        val draftIssue = draft.toXd<XdIssue>()
        try {
            workflowIssueListener.addIgnoreThread()
            draftIssue.clear()
            flush()
        } finally {
            workflowIssueListener.removeIgnoreThread()
        }
        draftIssue.tmp = true
        flush()
        return draft
    }

    override fun getDraftTitle(draft: Entity): String {
        val issue = draft.toXd<XdIssue>()
        // Blank covers null, empty and whitespace-only summaries; a summary of "  " yields the
        // project name.
        return if (issue.summary.isNullOrBlank()) issue.project.name else issue.summary!!
    }

    /**
     * Returns null for a blank id, for an entity that is not an Issue, and for a draft not owned
     * by the current user or marked deleted. It also returns null when the entity was removed in
     * the database.
     */
    override fun getDraftFromId(draftId: String?): Entity? {
        if (draftId.isNullOrBlank()) {
            return null
        }
        try {
            return DnqUtils.cast<Entity>(typeConvertManager.fromString(draftId, Entity::class.java.name), "Issue")
                    ?.toXd<XdIssue>()
                    ?.takeIf { it.isDraft && it.draftOwner!!.entity == currentUser.get() && !it.deleted }
                    ?.entity
        } catch (e: EntityRemovedInDatabaseException) {
            return null
        }
    }

    override fun reportDraft(draft: Entity): Entity {
        val issue = draft.toXd<XdIssue>()
        requiredFieldsChecker.checkRequiredFieldsOnReport(draft.toXd<XdIssue>())
        // Runs before the clone, so a workflow LogicException surfaces as DraftFlushException
        // while nothing has been copied yet.
        val numberInProject = emulateFlushDraftReportedDraft(issue)

        workflowIssueListener.addIgnoreThread()
        IssueImpl.setUpdateEnabled(false)
        try {
            val newIssue = issue.clone()
            // Milliseconds from draft creation to report; used only for the draft statistics
            // below.
            val lifeTime = System.currentTimeMillis() - issue.created
            newIssue.draftOwner = null
            newIssue.numberInProject = numberInProject

            val owner = issue.draftOwner
            userProfileService.getGeneralUserProfile(owner!!.entity).lastCreatedIssue = newIssue.entity
            issue.markDeleted()

            // roughSize is an approximate count; for example, 51 deleted drafts of this owner
            // trigger a purge, while 50 do not.
            if (XdIssue.query((XdIssue::deleted eq true) and (XdIssue::draftOwner eq owner)).roughSize() > MAX_DELETED_DRAFTS) {
                draftRemover.removeDrafts()
            }

            // Linked issues, minus drafts and deleted ones, get an update attributed to the draft
            // owner.
            val subscribers = permissions.excludeDraftsAndDeleted(IssueLinkPrototypeUtil.getAllLinkedIssues(newIssue.entity))
            subscribers.forEach { it.toXd<XdIssue>().doUpdate(owner) }

            workflowIssueListener.planStatemachineTimeEvents(newIssue.entity)
            flush()
            val referer = BaseApplication.getRequest()?.getHeader("Referer")
            // Skipped when there is no current request or no Referer header, and for reports
            // coming from agile boards.
            if (referer != null && !referer.contains("/agiles")) {
                val newUiFlag = ServiceLocator.getBean("newCreateIssueScreenFeatureFlag") as FeatureFlag
                draftStatisticsService.reportDraftCreation(lifeTime, newUiFlag.isEnabled)
            }

            statisticsService.incForInstance(StatisticsFeatureDescription("issue", "created"))
            return newIssue.entity
        } finally {
            // Undone in the reverse order of setup, so updates are enabled again even when
            // reporting throws.
            IssueImpl.setUpdateEnabled(true)
            workflowIssueListener.removeIgnoreThread()
        }
    }

    /**
     * Temporarily nulls draftOwner and passes workflow a synthetic UPDATE in which the draftOwner
     * link is removed, so rules see the report as a regular update. The finally block always runs
     * the after-constraints hook and restores the owner, so the issue stays a draft until
     * reportDraft clones it. Returns numberInProject as read after the hooks have run.
     */
    private fun emulateFlushDraftReportedDraft(issue: XdIssue): Long {
        val draftOwner = issue.draftOwner!!
        val session = DnqUtils.getCurrentTransientSession()

        try {
            try {
                issue.draftOwner = null
                // we need to trick workflow a little - it must handle reported draft as a regular update,
                // so apply link change in advance here and revert it back in finally block
                val draftOwnerChange = LinkChange("draftOwner").apply {
                    addRemoved(draftOwner.entity as TransientEntity)
                }

                val changedEntities = setOf(
                        TransientEntityChange(
                                session.transientChangesTracker, issue.entity as TransientEntity,
                                null, mapOf("draftOwner" to draftOwnerChange), EntityChangeType.UPDATE
                        )
                )

                workflowIssueListener.beforeFlushBeforeConstraints(session, changedEntities)
            } catch (e: LogicException) {
                throw DraftFlushException(e)
            }
        } finally {
            workflowIssueListener.beforeFlushAfterConstraints(session, emptySet())
            issue.draftOwner = draftOwner
        }

        return issue.numberInProject
    }

    companion object : KLogging() {
        /**
         * Limit on deleted drafts per owner before draftRemover purges them.
         */
        private const val MAX_DELETED_DRAFTS = 50
    }
}

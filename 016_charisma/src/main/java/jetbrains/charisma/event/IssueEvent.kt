package jetbrains.charisma.event

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.AbstractDummyEvent
import jetbrains.youtrack.api.events.EventCategory
import java.util.concurrent.atomic.AtomicLong

/**
 * An issue event kept in memory only: who changed what of the issue and when. The issue listener
 * makes one for each flushed change of an issue, its comments and attachments; the listeners told
 * of it (EventNotifier) read it at once.
 */
class IssueEvent(issue: Entity,
                 private val target: Entity,
                 private val author: Entity,
                 private val timestamp: Long,
                 private val marker: Byte,
                 private val memberName: String?) : AbstractDummyEvent(issue) {
    /**
     * Unique among the events of this run.
     */
    private val id = LAST_ID.incrementAndGet()

    lateinit var eventCategory: EventCategory

    override fun getId(): Long = id

    override fun getTarget(): Entity = target

    override fun getAuthor(): Entity = author

    override fun getTimestamp(): Long = timestamp

    override fun getMarker(): Byte = marker

    override fun getMemberName(): String? = memberName

    override fun getSecondaryEntity(): Entity? = null

    override fun getProject(): Entity? = AssociationSemantics.getToOne(issue, "project")

    override fun getCategory(): EventCategory = eventCategory

    override fun toString() = "IssueEvent{$issue, $memberName of $target by $author at $timestamp}"

    companion object {
        private val LAST_ID = AtomicLong()
    }
}

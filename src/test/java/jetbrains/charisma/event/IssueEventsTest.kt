package jetbrains.charisma.event

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.charisma.TrackerWebApp
import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.charisma.persistent.IssueImpl
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.refactoring.RefactoringTurnOnPersistentNotifications
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The issue events of the started tracker: the changes of a saved session reach the listeners of
 * the event notifier (as an open issue page registers), and the store listeners added at the start
 * act on them. Issues and comments are staged in the store by the test, not by the creating code;
 * each change is flushed while the thread still acts for its user, as a request's is.
 */
class IssueEventsTest {
    companion object {
        @ClassRule
        @JvmField
        val app = TrackerWebApp()

        private var count = 0

        /**
         * A project and a reported issue in it, written as plain entities.
         */
        fun stageIssue(): Entity {
            val session = DnqUtils.getCurrentTransientSession()
            val n = ++count
            val project = session.newEntity("Project")
            PrimitiveAssociationSemantics.set(project, "name", "Events $n", String::class.java)
            PrimitiveAssociationSemantics.set(project, "shortName", "EV$n", String::class.java)
            DirectedAssociationSemantics.setToOne(project, "leader", root())
            val issue = session.newEntity("Issue")
            AggregationAssociationSemantics.setManyToOne(project, "issues", "project", issue)
            PrimitiveAssociationSemantics.set(issue, "numberInProject", 1L, Long::class.javaObjectType)
            PrimitiveAssociationSemantics.set(issue, "summary", "staged", String::class.java)
            DirectedAssociationSemantics.setToOne(issue, "reporter", root())
            DirectedAssociationSemantics.setToOne(issue, "updatedBy", root())
            PrimitiveAssociationSemantics.set(issue, "created", System.currentTimeMillis(), Long::class.javaObjectType)
            PrimitiveAssociationSemantics.set(issue, "updated", System.currentTimeMillis(), Long::class.javaObjectType)
            return issue
        }

        fun addComment(issue: Entity, author: Entity) {
            val comment = DnqUtils.getCurrentTransientSession().newEntity("IssueComment")
            PrimitiveAssociationSemantics.set(comment, "text", "a comment", String::class.java)
            PrimitiveAssociationSemantics.set(comment, "created", System.currentTimeMillis(), Long::class.javaObjectType)
            DirectedAssociationSemantics.setToOne(comment, "author", author)
            AggregationAssociationSemantics.createOneToMany(issue, "comments", "issue", comment)
        }

        fun root(): Entity = UserImpl.findUser("root")!!

        fun Entity.here(): Entity = DnqUtils.getCurrentTransientSession().getEntity(id)
    }

    @Before
    fun trackerBeans() = TrackerLocator.restore()

    private val notifier get() = ServiceLocator.getBean("eventNotifier") as EventNotifier

    @Test
    fun changesOfAnIssueReachTheListenersWithTheirCategory() {
        val issue = app.inStore { stageIssue() }
        val told = CopyOnWriteArrayList<String>()
        val listener = EventListener { e -> told += "${e.category.id} ${e.target.type} ${e.author.getProperty("login")} ${e.issue.id == issue.id}" }
        notifier.registerEventListenr(listener)
        try {
            app.inStore { PrimitiveAssociationSemantics.set(issue.here(), "summary", "changed", String::class.java); it.flush() }
            assertEquals(listOf("IssueEventCategory Issue root true"), told)
            told.clear()
            app.inStore { addComment(issue.here(), root()); it.flush() }
            assertTrue(told.toString(), told.contains("CommentsEventCategory IssueComment root true"))
            told.clear()
            // nobody to name as the author, or a thread the listener ignores (imports): no event
            app.inStore(asUser = null) { PrimitiveAssociationSemantics.set(issue.here(), "summary", "by nobody", String::class.java); it.flush() }
            val events = ServiceLocator.getBean("eventIssueListener") as EventIssueListener
            events.addIgnoreThread()
            try {
                app.inStore { PrimitiveAssociationSemantics.set(issue.here(), "summary", "imported", String::class.java); it.flush() }
            } finally {
                events.removeIgnoreThread()
            }
            assertEquals(emptyList<String>(), told)
        } finally {
            notifier.unregisterEventListener(listener)
        }
    }

    @Test
    fun aCommenterWatchesTheIssue() {
        val issue = app.inStore { stageIssue() }
        val issues = DnqUtils.getPersistentClassInstance(null, "Issue") as IssueImpl
        app.inStore { assertFalse(issues.isStarred(root(), issue.here())) }
        app.inStore { addComment(issue.here(), root()); it.flush() }
        app.inStore { assertTrue(issues.isStarred(root(), issue.here())) }
    }

    @Test
    fun turningOnPersistentNotificationsIsRecordedAsApplied() {
        val refactoring = RefactoringTurnOnPersistentNotifications()
        val enabled = app.inStore { xdNotificationsConfig.enablePersistentNotifications }
        try {
            app.inStore { refactoring.apply(ServiceLocator.getBean("applicationMetaData") as Entity) }
            app.inStore { assertTrue(XdApplicationMetaData.refactoringApplied(refactoring.name)) }
        } finally {
            app.inStore { xdNotificationsConfig.enablePersistentNotifications = enabled }
        }
    }
}

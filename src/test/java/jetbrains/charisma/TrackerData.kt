package jetbrains.charisma

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.charisma.event.EventIssueListener
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl
import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.charisma.persistent.IssueImpl
import jetbrains.charisma.persistent.defaultProjectTemplate
import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.exodus.core.execution.JobProcessorAdapter
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EventsMultiplexer
import jetbrains.exodus.textindex.impl.TextIndexManagerImpl
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.persistent.ProjectImpl

/*
 * Data staged in the tracker's store without a licence: the licence check stays in force, so the
 * creating code, which runs it first, is not called for issues; the helpers write what it leaves.
 */

/** A project made by the program's project builder (the entity API's licence filter refuses it): root creates and leads it. */
fun TrackerWebApp.stageProject(key: String, name: String = "Project $key") {
    inStore {
        val root = UserImpl.findUser("root")
        defaultProjectTemplate.getProjectBuilder().withName(name).withShortName(key).withCreatedBy(root).withLeader(root).buildProject()
    }
    awaitAsyncListeners()
}

/**
 * A reported issue of the project as IssueImpl's creation leaves it (reporter, text, no votes,
 * the project's next number, creation and update time and user, the project fields' defaults);
 * returns its id, e.g. "KEY-1".
 */
fun TrackerWebApp.stageIssue(project: String, summary: String, description: String? = null, reporter: String = "root"): String = inStore {
    val user = UserImpl.findUser(reporter)
    val owner = ProjectImpl.findProject(project)!!
    val issue = it.newEntity("Issue")
    DirectedAssociationSemantics.setToOne(issue, "reporter", user)
    PrimitiveAssociationSemantics.set(issue, "summary", summary, String::class.java)
    PrimitiveAssociationSemantics.setBlobWithFixedNewlines(issue, "description", description)
    PrimitiveAssociationSemantics.set(issue, "votes", 0, Int::class.javaObjectType)
    AggregationAssociationSemantics.setManyToOne(owner, "issues", "project", issue)
    PrimitiveAssociationSemantics.set(issue, "numberInProject", (DnqUtils.getPersistentClassInstance(owner, "Project") as ProjectImpl).nextIssueNumber(owner), Long::class.javaObjectType)
    val now = ServiceLocator.getBean<EventIssueListener>("eventIssueListener").currentTime
    PrimitiveAssociationSemantics.set(issue, "created", now)
    PrimitiveAssociationSemantics.set(issue, "updated", now)
    DirectedAssociationSemantics.setToOne(issue, "updatedBy", user)
    for (field in fieldsOf(owner)) {
        val prototype = field.getLink("prototype")!!
        (DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype") as CustomFieldPrototypeImpl).setValues(issue,
                (DnqUtils.getPersistentClassInstance(field, "ProjectCustomField") as ProjectCustomFieldImpl).getDefaultValues(field), prototype)
    }
    (DnqUtils.getPersistentClassInstance(issue, "Issue") as IssueImpl).getId(issue)
}.also { awaitAsyncListeners() }

/** Waits until the store's entity listeners have run their async part (e.g. the search keywords of new values) */
fun awaitAsyncListeners() {
    val store = ServiceLocator.getBean<TransientEntityStoreImpl>("transientEntityStore")
    val listeners = TransientEntityStoreImpl::class.java.getDeclaredField("listeners").apply { isAccessible = true }.get(store) as List<*>
    listeners.filterIsInstance<EventsMultiplexer>().forEach { (it.asyncJobProcessor as JobProcessorAdapter).waitForJobs(10) }
    // and until the text index has indexed the changes
    listeners.filterIsInstance<TextIndexManagerImpl>().forEach {
        (TextIndexManagerImpl::class.java.getDeclaredField("processor").apply { isAccessible = true }.get(it) as JobProcessorAdapter).waitForJobs(10)
    }
}

/** A comment on the issue as IssueCommentImpl's creation leaves it (text, time, author, issue); the licence check comes first there. */
fun TrackerWebApp.stageComment(issueId: String, text: String, author: String = "root") {
    inStore {
        val comment = it.newEntity("IssueComment")
        PrimitiveAssociationSemantics.set(comment, "created", System.currentTimeMillis())
        PrimitiveAssociationSemantics.setBlobWithFixedNewlines(comment, "text", text)
        DirectedAssociationSemantics.setToOne(comment, "author", UserImpl.findUser(author))
        AggregationAssociationSemantics.setManyToOne(IssueImpl.fromId(issueId) as Entity, "comments", "issue", comment)
    }
    awaitAsyncListeners()
}

/** Runs the block on the stored issue of that id in a store session (as root). */
fun <T> TrackerWebApp.onIssue(id: String, block: (Entity) -> T): T = inStore { block(IssueImpl.fromId(id) as Entity) }

private fun fieldsOf(project: Entity): List<Entity> = project.getLinks("fields").toList()

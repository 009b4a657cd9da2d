/*
 * Adapts a user's pinned projects to the DatabaseEntities collection contract. Reads come straight
 * from the user's pinnedProjects entity iterable. Writes instead toggle the pin flag on each
 * project for that user. add and remove return true whatever the prior state, so callers cannot
 * tell a duplicate add or an absent element from a real change.
 */
package jetbrains.charisma.persistence.user

import jetbrains.charisma.persistent.Project
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.QueryEngine
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.gaprest.db.DatabaseEntities
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.pinnedProjects

import kotlin.reflect.KClass

import kotlinx.dnq.query.asIterable
import kotlinx.dnq.toXd

class PinnedProjects(val user: XdUser) : DatabaseEntities<Project> {
    override val entityType: KClass<out Project> get() = Project::class

    override val iterable: Iterable<Entity> get() = user.pinnedProjects.entityIterable
    override fun add(element: Project): Boolean {
        val project = element.entity.toXd<XdProject>()
        project.setPinned(user, true)
        return true
    }

    override fun clear() {
        // Each currently pinned project is unpinned for this user; with none pinned, nothing
        // changes.
        val toClear = user.pinnedProjects.asIterable()
        toClear.forEach { it.setPinned(user, false) }
    }

    override fun remove(element: Project): Boolean {
        val project = element.entity.toXd<XdProject>()
        project.setPinned(user, false)
        return true
    }

    override val queryEngine: QueryEngine get() = ServiceLocator.getBean("queryEngine") as QueryEngine
}

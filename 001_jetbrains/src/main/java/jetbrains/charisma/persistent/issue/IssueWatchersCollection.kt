/*
 * Presents the watchers of one issue as a mutable collection of IssueWatcher objects, reading from
 * and writing to the store instead of a local list. Reads go through the user entities of the
 * wrapped watchers object: QueryOperations counts them for size, contains and isEmpty scan them,
 * and the iterator wraps each one. Removals and clear call unwatch on the issue's entity for each
 * user.
 */
package jetbrains.charisma.persistent.issue

import jetbrains.charisma.main.isEmpty
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.Issue
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlinx.dnq.toXd

class IssueWatchersCollection(var watchers: jetbrains.charisma.smartui.watchFolder.IssueWatchers, val issue: Issue) : MutableCollection<IssueWatcher> {

    private fun getUsers(): Iterable<Entity> {
        return watchers.watchers
    }

    override val size: Int
        get() = QueryOperations.getSize(watchers.watchers)

    override fun contains(element: IssueWatcher): Boolean {
        // Membership is judged only by the element's user entity, so the element's issue and
        // starrer flag play no part; an element with a null user throws NullPointerException at
        // the !! check.
        return getUsers().contains(element.user!!.entity)
    }

    override fun containsAll(elements: Collection<IssueWatcher>): Boolean {
        return elements.all { contains(it) }
    }

    override fun isEmpty(): Boolean {
        return getUsers().isEmpty()
    }

    /**
     * Does nothing; watchers are not added through this collection
     */
    override fun add(element: IssueWatcher) = true

    /**
     * Does nothing; watchers are not added through this collection
     */
    override fun addAll(elements: Collection<IssueWatcher>) = true

    override fun clear() {
        getUsers().forEach {
            issue.xdEntity.unwatch(it.toXd())
        }
    }

    override fun iterator(): MutableIterator<IssueWatcher> {
        return object : MutableIterator<IssueWatcher> {
            val it: Iterator<Entity> = getUsers().iterator()

            override fun hasNext() = it.hasNext()

            override fun next(): IssueWatcher {
                val user = it.next()
                // Each user entity is wrapped as a User, and the watchers object is asked whether
                // that user is a starrer, so the flag reflects the state at the moment of
                // iteration.
                return IssueWatcher(XodusDatabase.wrap(User::class.java, user), issue, watchers.isStarrer(user))
            }

            override fun remove() {
                TODO("not implemented")
            }
        }
    }

    override fun remove(element: IssueWatcher): Boolean {
        issue.xdEntity.unwatch(element.user!!.entity.toXd())
        return true
    }

    override fun removeAll(elements: Collection<IssueWatcher>): Boolean {
        elements.forEach {
            issue.xdEntity.unwatch(it.user!!.entity.toXd())
        }
        return true
    }

    override fun retainAll(elements: Collection<IssueWatcher>): Boolean {
        TODO("not implemented")
    }
}

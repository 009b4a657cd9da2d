/*
 * Supplies the REST sub-resource for the watcher collection held by a parent IssueWatchers.
 * Creating a watcher resolves the posted user and builds a new IssueWatcher for the parent's
 * issue. Each element gets its own resource that can update or remove that watcher. Removal goes
 * through the parent's collection property, so it ends in that collection's remove. Deleting an
 * element first checks that the current user has UPDATE_WATCHERS in the issue's project.
 */
package jetbrains.charisma.persistent.issue

import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.persistent.security.hasPermissionInProject
import jetbrains.gap.resource.components.EntityRemover
import jetbrains.gap.resource.components.EntityUpdater
import jetbrains.gap.resource.components.impl.ReadOnlyEntity
import jetbrains.gap.resource.components.impl.entity.ChildEntitySequenceResource
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.core.security.Permission
import javax.ws.rs.ForbiddenException
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import jetbrains.gap.resource.components.ResourceFactory

object IssueWatchersResourceFactory : ResourceFactory<IssueWatchers, MutableCollection<IssueWatcher>> {
    override fun getSubResourceForEntity(
            parent: IssueWatchers,
            property: KMutableProperty1<IssueWatchers, MutableCollection<IssueWatcher>>,
            meta: MetaData<IssueWatchers, MutableCollection<IssueWatcher>>): Any = object : ChildEntitySequenceResource<IssueWatchers, IssueWatcher>(parent, property, meta as MetaData<IssueWatchers, Collection<IssueWatcher>>) {
        override fun doDelete(entity: IssueWatcher) {
        }

        override fun doCreate(entity: IssueWatcher): IssueWatcher {
            val issue = parent.issue
            // The posted user is looked up with User.find before the watcher is built. updateFrom
            // then copies the remaining posted fields onto the new watcher. A posted watcher with
            // a null user throws at the !! check.
            val user = User.find(entity.user!!)
            val result = IssueWatcher(user, issue)
            result.updateFrom(entity)
            return result
        }

        override fun getElementResource(element: IssueWatcher): Any {
            return object : ReadOnlyEntity<IssueWatcher>(element),
                    EntityUpdater<IssueWatcher>,
                    EntityRemover<IssueWatcher> {
                override fun doSet(value: IssueWatcher?): IssueWatcher? {
                    val watchers = property.get(parent)
                    // A null value means the watcher is removed from the parent's collection and
                    // null is returned. Any other value is copied onto the existing element, which
                    // is returned unchanged in identity.
                    if (value == null) {
                        watchers.remove(element)
                        return null
                    }

                    element.updateFrom(value)
                    return element
                }

                override fun assertDeleteAccess() = assertAccess()

                override val baseType: KClass<out IssueWatcher>
                    get() = IssueWatcher::class

                fun assertAccess() {
                    // Both the issue and its project are dereferenced with !!, so a watcher
                    // without either throws before any permission check can refuse access.
                    if (!currentUser.get().hasPermissionInProject(Permission.UPDATE_WATCHERS, element.issue!!.project!!)) {
                        throw ForbiddenException()
                    }
                }
            }
        }
    }
}

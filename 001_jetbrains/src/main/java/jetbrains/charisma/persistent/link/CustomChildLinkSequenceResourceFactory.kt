/*
 * Builds the REST sub-resource for an IssueLink's issues collection. It is a child link sequence
 * resource whose lookup reloads each Issue by id from the current thread's database session and
 * hides removed entities. Its per-element resources pass nested path segments on to
 * DelegateBasedSubResourceGetter.
 */
package jetbrains.charisma.persistent.link

import com.jetbrains.teamsys.dnq.database.EntityOperations
import com.jetbrains.teamsys.dnq.database.getThreadSessionOrThrow
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import jetbrains.charisma.persistent.Issue
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.link.ChildLinkSequenceElementResource
import jetbrains.gap.resource.components.impl.link.ChildLinkSequenceResource
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.gap.resource.pojo.sourceClazz
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.transientEntityStore
import kotlin.reflect.KMutableProperty1

object CustomChildLinkSequenceResourceFactory : ResourceFactory<IssueLink, MutableCollection<Issue>> {
    override fun getSubResourceForEntity(parent: IssueLink,
                                         property: KMutableProperty1<IssueLink, MutableCollection<Issue>>,
                                         meta: MetaData<IssueLink, MutableCollection<Issue>>): Any {
        // The unchecked cast only widens the metadata's value type from MutableCollection to
        // Collection, to match what ChildLinkSequenceResource takes; nothing checks it at runtime.
        @Suppress("UNCHECKED_CAST")
        return object : ChildLinkSequenceResource<IssueLink, Issue>(parent, property, meta as MetaData<IssueLink, Collection<Issue>>) {
            override fun doFind(value: Issue): Issue? {
                // getThreadSessionOrThrow throws when no session is bound to the calling thread,
                // so doFind must run inside an open transaction.
                val session = getThreadSessionOrThrow(transientEntityStore as TransientEntityStore)
                val result = session.getEntity(session.toEntityId(value.id)) as TransientEntity
                // A removed entity yields null, so a deleted issue is reported as not found rather
                // than wrapped and returned.
                if (EntityOperations.isRemoved(result)) return null
                else return XodusDatabase.wrap(value.sourceClazz(), result) as Issue
            }

            override fun getElementResource(element: Issue): Any {
                return object : ChildLinkSequenceElementResource<IssueLink, Issue>(element, this, this.meta),
                        DelegateBasedSubResourceGetter<Issue> {
                    /**
                     * The explicit override binds the "{path}" segment and calls the
                     * DelegateBasedSubResourceGetter implementation of getSubResource.
                     */
                    @Path("{path}")
                    override fun getSubResource(@PathParam("path") path: String): Any =
                            super<DelegateBasedSubResourceGetter>.getSubResource(path)
                }
            }
        }
    }
}

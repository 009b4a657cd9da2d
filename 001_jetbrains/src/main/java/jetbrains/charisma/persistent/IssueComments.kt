package jetbrains.charisma.persistent

import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.metadata.MetaData
import kotlin.reflect.KMutableProperty1

/**
 * Serves the comments of an issue: creating one needs comment permission (or publishes a draft),
 * and a comment the user cannot see is not found.
 */
object IssueComments : ResourceFactory<Issue, Collection<IssueComment>> {
    override fun getSubResourceForEntity(parent: Issue,
                                         property: KMutableProperty1<Issue, Collection<IssueComment>>,
                                         meta: MetaData<Issue, Collection<IssueComment>>): Any? =
            IssueCommentsSubResource(this, parent, property, meta, parent, property, meta, IssueComment::class.java)
}

/*
 * Serves a project's issues as a Xodus-backed child sequence resource. Creating an element is
 * routed through IssuesResource rather than generic child creation.
 */
package jetbrains.charisma.persistent

import jetbrains.charisma.persistent.issue.IssuesResource
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.gap.resource.pojo.adapt
import jetbrains.youtrack.gaprest.db.resource.ChildEntitySequenceResourceFactory
import jetbrains.youtrack.gaprest.db.resource.XodusChildEntitySequenceResource
import kotlin.reflect.KMutableProperty1

public object ProjectIssues: ChildEntitySequenceResourceFactory<Project, Issue>(Issue::class.java) {

    override fun getSubResourceForEntity(parent: Project, property: KMutableProperty1<Project, Collection<Issue>>, meta: MetaData<Project, Collection<Issue>>): Any {
        return object : XodusChildEntitySequenceResource<Project, Issue>(parent, property, meta, targetType) {
            /**
             * The incoming issue is adapted to the sequence's base type and passed to
             * IssuesResource.create together with the parent project.
             */
            override fun doCreate(entity: Issue): Issue {
                return IssuesResource.create(entity.adapt(baseType.java), parent)
            }
        }
    }
}

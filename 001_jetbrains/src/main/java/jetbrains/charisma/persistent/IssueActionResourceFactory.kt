package jetbrains.charisma.persistent

import jetbrains.gap.resource.components.EntityUpdater
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.gap.resource.components.impl.ReadOnlyEntity
import jetbrains.gap.resource.components.impl.delegate.ReadOnlySequenceWithSubResources
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

/**
 * Serves the actions applicable to an issue: the list is read-only, and posting an action with
 * executing set to true runs it on the issue.
 */
object IssueActionResourceFactory : ReadOnlyResourceFactory<Issue, List<IssueAction>> {
    override fun getSubResourceForEntity(parent: Issue, property: KProperty1<Issue, List<IssueAction>>, filter: ((Issue, Any?) -> Boolean)?): Any? =
            object : ReadOnlySequenceWithSubResources<Issue, IssueAction>(parent, property, filter) {
                override fun getElementResource(element: IssueAction): Any =
                        object : ReadOnlyEntity<IssueAction>(element), EntityUpdater<IssueAction> {
                            override val baseType: KClass<out IssueAction>
                                get() = IssueAction::class
                        }
            }
}

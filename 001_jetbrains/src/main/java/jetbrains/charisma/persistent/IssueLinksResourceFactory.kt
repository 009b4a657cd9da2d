/*
 * Exposes an issue's list of links as a read-only sub-resource. For a given issue and list
 * property, it builds a sequence resource in which each link element is wrapped as a single-value
 * resource with its own sub-resources.
 */
package jetbrains.charisma.persistent

import jetbrains.charisma.persistent.link.IssueLink
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.gap.resource.components.impl.delegate.ReadOnlySequenceWithSubResources
import jetbrains.gap.resource.components.impl.delegate.SingleValueWithSubResources
import jetbrains.gap.resource.components.impl.delegate.singleValueWithSubResources
import kotlin.reflect.KProperty1

object IssueLinksResourceFactory : ReadOnlyResourceFactory<Issue, List<IssueLink>> {
    override fun getSubResourceForEntity(parent: Issue, property: KProperty1<Issue, List<IssueLink>>, filter: ((Issue, Any?) -> Boolean)?): Any? {
        return object: ReadOnlySequenceWithSubResources<Issue, IssueLink>(parent, property) {
            override fun getElementResource(element: IssueLink): SingleValueWithSubResources<IssueLink> {
                // Called per element, so each link becomes its own resource rather than a plain
                // value inside the list.
                return singleValueWithSubResources(element)
            }
        }
    }

}

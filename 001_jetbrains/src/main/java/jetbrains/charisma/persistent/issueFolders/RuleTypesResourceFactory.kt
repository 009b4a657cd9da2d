/*
 * Exposes a watch rule's list of rule types as a read-only sub-resource, serving the list as a
 * sequence in which each element is rendered through singleValueWithSubResources.
 */
package jetbrains.charisma.persistent.issueFolders

import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.gap.resource.components.impl.delegate.ReadOnlySequenceWithSubResources
import jetbrains.gap.resource.components.impl.delegate.singleValueWithSubResources
import kotlin.reflect.KProperty1

object RuleTypesResourceFactory : ReadOnlyResourceFactory<WatchRule, List<UserWatchRuleType>> {
    /**
     * The filter argument is not passed on, so the sequence is built from the parent and property
     * alone.
     */
    override fun getSubResourceForEntity(parent: WatchRule, property: KProperty1<WatchRule, List<UserWatchRuleType>>, filter: ((WatchRule, Any?) -> Boolean)?): Any? {
        return object : ReadOnlySequenceWithSubResources<WatchRule, UserWatchRuleType>(parent, property) {
            override fun getElementResource(element: UserWatchRuleType): Any {
                return singleValueWithSubResources(element)
            }
        }
    }
}

package jetbrains.charisma.persistent

import jetbrains.charisma.persistence.customfields.IssueCustomField
import jetbrains.gap.resource.components.EntityUpdater
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.ReadOnlyEntity
import jetbrains.gap.resource.components.impl.delegate.ReadOnlySequenceWithSubResources
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

/**
 * Serves the custom fields of an issue: the list is read-only, and each field can be read, updated
 * (with the field's own update check) and its sub-resources reached.
 */
object IssueCustomFieldResourceFactory : ReadOnlyResourceFactory<Issue, List<IssueCustomField>> {
    override fun getSubResourceForEntity(parent: Issue, property: KProperty1<Issue, List<IssueCustomField>>, filter: ((Issue, Any?) -> Boolean)?): Any? =
            object : ReadOnlySequenceWithSubResources<Issue, IssueCustomField>(parent, property, filter) {
                override fun getElementResource(element: IssueCustomField): Any =
                        object : ReadOnlyEntity<IssueCustomField>(element), EntityUpdater<IssueCustomField>, DelegateBasedSubResourceGetter<IssueCustomField> {
                            override val baseType: KClass<out IssueCustomField>
                                get() = element::class
                        }
            }
}

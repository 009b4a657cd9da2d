/*
 * Provides a write-only property delegate that applies checkbox states to a markdown description
 * held in another property of the same object. Assigning a list of CheckBox values rewrites the
 * description once per box through MarkdownCheckboxesService, while reading yields null.
 */
package jetbrains.charisma.persistent

import jetbrains.gap.resource.metadata.Delegate
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.simple
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.markup.MarkdownCheckboxesService

import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

private val markdownCheckboxesService: MarkdownCheckboxesService
    get() = ServiceLocator.getBean("markdownCheckboxesService") as MarkdownCheckboxesService

fun <Type : Base, Base : DelegateProvider<in Base>> Type.checkboxes(descriptionProperty: KMutableProperty1<Type, String>, useMarkdownProperty: KProperty1<Type, Boolean>? = null): Delegate<Type, List<CheckBox>?> = doCreateNullableDelegate {
    object: PropertyDelegate<Type, List<CheckBox>?>(simple()) {
        // Write-only: checkbox state lives in the markdown description
        override fun getValue(thisRef: Type, property: KProperty<*>): List<CheckBox>? = null
        override fun setValue(thisRef: Type, property: KProperty<*>, value: List<CheckBox>?) {
            // When a useMarkdown property is supplied and reads false, the assignment is dropped.
            // Without such a property, updates always apply.
            if (useMarkdownProperty != null && !useMarkdownProperty.get(thisRef)) return
            value?.forEach {
                // The description is re-read for every box, so each update builds on the previous
                // one. For boxes at positions 0 and 2, the second call receives the text already
                // changed by the first.
                val currentDescription = descriptionProperty.get(thisRef)
                if (currentDescription != null) {
                    val newDescription = markdownCheckboxesService.updateCheckbox(it.checked, it.position, currentDescription)
                    descriptionProperty.set(thisRef, newDescription)
                }
            }
        }
    }

}

/*
 * Collects the usages of a custom field from every injected analyzer into one list, keeping the
 * iteration order of the injected collection.
 */
package jetbrains.charisma.persistence.customfields

import javax.inject.Inject

import kotlin.collections.emptyList

import org.springframework.stereotype.Service

@Service
class CustomFieldUsagesProvider {
    @Inject
    var analyzers : Collection<CustomFieldUsagesAnalyzer> = emptyList()

    /**
     * Builds a new list on each call; if no analyzers are injected, the list is empty.
     */
    fun getCustomFieldUsages(field: CustomField): Iterable<CustomFieldUsage> = mutableListOf<CustomFieldUsage>().apply {
        for (analyzer in analyzers) {
            addAll(analyzer.getUsages(field))
        }
    }
}

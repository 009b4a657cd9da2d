/*
 * Finds the usages of a custom field that this analyzer can detect.
 */
package jetbrains.charisma.persistence.customfields

interface CustomFieldUsagesAnalyzer {
    fun getUsages(field: CustomField): Collection<CustomFieldUsage>
}

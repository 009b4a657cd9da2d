/*
 * Reports every project field attached to a custom field as one removable project usage.
 */
package jetbrains.charisma.persistence.customfields

import org.springframework.stereotype.Service

@Service
class CustomFieldProjectUsagesAnalyzer : CustomFieldUsagesAnalyzer {
    override fun getUsages(field: CustomField): Collection<CustomFieldUsage> = field.allProjectFields.map { CustomFieldProjectUsage(it) }
}

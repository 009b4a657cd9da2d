/*
 * Finds where a bundle element is used as a custom field default. It queries
 * BundleCustomFieldDefaults records whose defaultValues link to the element and keeps their
 * distinct prototypes.
 */
package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.persistence.customfields.CustomField
import jetbrains.exodus.query.LinkEqual
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.gaprest.db.XodusDatabase

class CustomFieldBundleElementUsageAnalyzer : BundleElementUsagesAnalyzer {
    override fun getUsages(element: BundleElement): Collection<BundleElementUsage> {
        val fields = QueryOperations.selectDistinct(QueryOperations.query(null, "BundleCustomFieldDefaults", LinkEqual("defaultValues", element.entity)), "prototype")
        // Each prototype is wrapped as a CustomField and paired with the element in a usage
        // record.
        return fields.map { CustomFieldDefaultsBundleElementUsage(element, XodusDatabase.wrap(CustomField::class.java, it) as CustomField) }
    }
}

/*
 * Reports each project custom field that uses the element's bundle as a usage of that element.
 */
package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.persistence.customfields.ProjectCustomField

class ProjectFieldBundleElementUsageAnalyzer : BundleElementUsagesAnalyzer {
    override fun getUsages(element: BundleElement): Collection<BundleElementUsage> {
        // The !! throws when the element has no bundle.
        val bundle = element.bundle!!
        return bundle.usagesInProjectFields.mapTo(mutableListOf<BundleElementUsage>(), { ProjectFieldBundleElementUsage(element, it as ProjectCustomField) })
    }
}

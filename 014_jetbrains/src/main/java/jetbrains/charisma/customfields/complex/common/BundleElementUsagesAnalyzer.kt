package jetbrains.charisma.customfields.complex.common

/**
 * Finds the places of one kind (project fields, field defaults, ...) where a bundle element is
 * used. BundleElementUsagesProvider asks every registered analyzer in turn.
 */
interface BundleElementUsagesAnalyzer {
    fun getUsages(element: BundleElement): Collection<BundleElementUsage>
}

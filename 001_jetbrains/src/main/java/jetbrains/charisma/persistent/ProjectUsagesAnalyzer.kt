package jetbrains.charisma.persistent

/**
 * Finds what uses a project; ProjectUsagesProvider collects the usages of every analyzer bean.
 */
interface ProjectUsagesAnalyzer {
    fun getUsages(project: Project): Collection<ProjectUsage>
}

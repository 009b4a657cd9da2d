/*
 * Collects a project's usages by asking each injected analyzer and joining their results into one
 * list, in the collection's iteration order.
 */
package jetbrains.charisma.persistent

import java.util.ArrayList
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
public class ProjectUsagesProvider {


    /**
     * Optional injection: with no analyzer beans this stays empty, so getProjectUsages returns an
     * empty list.
     */
    @Autowired(required = false)
    var analyzers: Collection<ProjectUsagesAnalyzer> = emptyList()

    public fun getProjectUsages(project: Project): Iterable<ProjectUsage> {
        val result = ArrayList<ProjectUsage>()
        for (analyzer in analyzers) {
            result.addAll(analyzer.getUsages(project))
        }
        return result
    }
}

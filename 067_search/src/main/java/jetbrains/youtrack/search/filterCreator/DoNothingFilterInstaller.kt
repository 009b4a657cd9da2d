/*
 * Registers one shared AllIssuesSpecialValue in the "CUSTOM" tree under both "issue" and "issues",
 * so either word maps to the same value.
 */
package jetbrains.youtrack.search.filterCreator

import jetbrains.charisma.parser.filter.PrefixTreeInstaller
import jetbrains.youtrack.api.parser.IPrefixTreeInstaller
import org.springframework.stereotype.Component

@Component
class DoNothingFilterInstaller : PrefixTreeInstaller<Any?, Any>("CUSTOM"), IPrefixTreeInstaller {
    override fun install() {
        val value = AllIssuesSpecialValue("issues")
        add(treeKey, "issue", value)
        add(treeKey, "issues", value)
    }
}

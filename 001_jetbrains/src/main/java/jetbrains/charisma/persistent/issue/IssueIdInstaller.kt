/*
 * Feeds the query parser's prefix tree with one issue-id prefix per project, built from the
 * project's short name plus a dash. install sends every existing project through the inherited
 * install, and listen, run once Spring has built the bean, subscribes this installer to project
 * changes in the transient entity store.
 */
package jetbrains.charisma.persistent.issue

import javax.annotation.PostConstruct

import jetbrains.charisma.parser.XdEntityKeywordInstaller
import jetbrains.charisma.persistent.IssueIdFieldValue
import jetbrains.mps.parser.runtime.prefixTree.IPredicate
import jetbrains.youtrack.api.parser.IPrefixTreeInstaller
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.XdProject

import kotlinx.dnq.listener.addListener
import kotlinx.dnq.query.asIterable

import org.springframework.stereotype.Component

@Component
class IssueIdInstaller : XdEntityKeywordInstaller<XdProject, IssueIdFieldValue>("ISSUE_ID"), IPrefixTreeInstaller {

    override fun install() {
        install(XdProject.all().asIterable())
    }

    @PostConstruct
    override fun listen() {
        XdProject.addListener(transientEntityStore, this)
    }

    override fun createParamPredicate(expected: XdProject): IPredicate<IssueIdFieldValue>? = IPredicate { it.project == expected.entity }

    /**
     * Each project yields one key; a project named ABC gives ("ABC-", 0).
     */
    override fun getKey(entity: XdProject) = listOf(entity.shortName + "-" to 0)

    /**
     * Only a short-name change alters the key, so other project edits need no refresh.
     */
    override fun requiresUpdate(old: XdProject, current: XdProject) = old.shortName != current.shortName

    override fun createFieldValue(key: Pair<String, Int>, entity: XdProject) = IssueIdFieldValue(key.first, entity.entity)
}

/*
 * Keeps the parser's "PROJECT" keyword tree filled with project full names. install adds every
 * project at once, and after construction the component registers itself as an XdProject listener
 * on the transient entity store. Each name yields a full-name ProjectFieldValue, and the parameter
 * predicate accepts only those values.
 */
package jetbrains.charisma.persistent.project

import javax.annotation.PostConstruct
import jetbrains.charisma.parser.XdOptionKeyInstaller
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue
import jetbrains.mps.parser.runtime.prefixTree.IPredicate
import jetbrains.youtrack.api.parser.IPrefixTreeInstaller
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.listener.addListener
import kotlinx.dnq.query.asIterable
import org.springframework.stereotype.Component

@Component
class ProjectNameInstaller : XdOptionKeyInstaller<XdProject>("PROJECT"), IPrefixTreeInstaller {

    override fun install() {
        install(XdProject.all().asIterable())
    }

    @PostConstruct
    override fun listen() {
        // Runs once after the bean is built, so project changes reach this installer from then on.
        XdProject.addListener(transientEntityStore, this)
    }

    /**
     * Only the full name is registered here; short names do not pass through this installer.
     */
    override fun getOption(entity: XdProject): String {
        return entity.name
    }

    override fun createFieldValue(entity: XdProject, matchingStart: Int): BaseFieldValue<XdProject>? {
        return ProjectFieldValue.createForName(entity, matchingStart)
    }

    override fun createParamPredicate(expected: XdProject): IPredicate<BaseFieldValue<XdProject>>? {
        // Short-name values for the same project fail this test. The cast holds for values made by
        // createFieldValue, since that method returns only ProjectFieldValue.
        return IPredicate { it.fieldValue == expected && (it as ProjectFieldValue).isFullName }
    }
}

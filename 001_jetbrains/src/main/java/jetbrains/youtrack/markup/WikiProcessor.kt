/*
 * Turns raw wiki markup into output text using a processor from CharismaWikiProcessor's shared
 * instance. render creates a fresh processor for each call and applies the issue attribute filter
 * and the link, script and stack-trace flags. It then collects the processed result through a
 * ContentBuilder. removeMarkup uses a separate remove-markup processor instead.
 */
package jetbrains.youtrack.markup

import jetbrains.charisma.main.doInRootServletUrl
import jetbrains.charisma.wiki.CharismaWikiProcessor
import jetbrains.charisma.wiki.CharismaWikiProcessorMarkup
import jetbrains.charisma.wiki.tagCreators.AttrManufactures
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.webr.runtime.util.ContentBuilder
import webr.framework.textBuilder.TBuilderContext

class WikiProcessor {

    fun render(rawText: String, issue: Entity?, absoluteLinks: Boolean, noJs: Boolean, expandTraces: Boolean): String {
        val processor = CharismaWikiProcessor.getInstance().createProcessor(rawText) as CharismaWikiProcessorMarkup
        // The attribute filter is set only for a non-null issue; otherwise the processor keeps
        // its own defaults.
        if (issue != null) {
            processor.setCharismaWikiProcessor_attrFilter(AttrManufactures.forIssue(issue))
        }
        processor.setIssueLinkuseGlobalLinks(absoluteLinks)
        processor.setCharismaWikiProcessor_noJS(noJs)
        processor.setCharismaWikiProcessor_exceptionsExpanded(expandTraces)
        // The result is the processed text with an indent before it and a newline after it, and
        // the processing itself runs inside doInRootServletUrl.
        return ContentBuilder.toString({ builderContext: TBuilderContext ->
            builderContext.appendIndent()
            doInRootServletUrl {
                builderContext.append(processor.processSafe())
            }
            builderContext.appendNewLine()
        }, false)
    }

    fun removeMarkup(rawText: String): String = CharismaWikiProcessor.getInstance().createRemoveMarkupProcessor(rawText).processSafe()

}

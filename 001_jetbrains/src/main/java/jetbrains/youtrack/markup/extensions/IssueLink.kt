/*
 * Builds the HTML attributes for an issue link: href, the summary as title, and the id.
 */
package jetbrains.youtrack.markup.extensions

import jetbrains.youtrack.persistent.XdIssue

class IssueLink(entity: XdIssue) : ParametrizedEntityLink<XdIssue>(entity) {
    override val attributesMap: Map<String, String> get() {
        val baseAttributes = mapOf(
                "href" to destination,
                "title" to entity.summary.toString(),
                "data-issue-id" to entity.entity.toIdString())
        // Resolved issues also get the issue-resolved class.
        return if (entity.isResolved) {
            baseAttributes + mapOf("class" to "issue-resolved")
        } else {
            baseAttributes
        }
    }
}

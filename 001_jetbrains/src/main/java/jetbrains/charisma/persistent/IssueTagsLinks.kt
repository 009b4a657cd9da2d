/*
 * Presents an issue's tags as a many-to-many link set whose contents come from one issue's
 * explicit tags, while permission checks are made against a second issue. Adding or removing a
 * single tag first asks sourceIssue.canTagUntag and throws a localized forbidden error if it is
 * refused. Otherwise the base class performs the change.
 */
package jetbrains.charisma.persistent

import jetbrains.youtrack.gaprest.db.LinkDatabaseEntitiesManyToMany
import kotlin.reflect.KClass

// Tags of an issue; tagging and untagging are allowed only if canTagUntag permits it.
internal class IssueTagsLinks(
        private val issue: jetbrains.charisma.persistent.Issue,
        private val sourceIssue: jetbrains.charisma.persistent.Issue,
        name: String,
        oppositeName: String,
        type: KClass<*>,
        superEntity: jetbrains.youtrack.gaprest.db.DatabaseEntity,
        superName: String,
        superOppositeName: String,
        superType: KClass<*>
) : LinkDatabaseEntitiesManyToMany<jetbrains.charisma.persistent.Issue, jetbrains.charisma.persistent.issueFolders.IssueTag>(superEntity, superName, superOppositeName, superType) {
    override fun add(element: jetbrains.charisma.persistent.issueFolders.IssueTag): Boolean {
        if (!sourceIssue.canTagUntag(element))
            throw jetbrains.youtrack.gaprest.exception.LocalizedForbiddenException("Issue.cant_tag_issue")
        return super.add(element)
    }

    /**
     * Iteration reads explicitTags from issue, not from sourceIssue, which is the issue the checks
     * above consult.
     */
    override val iterable: Iterable<jetbrains.exodus.entitystore.Entity> get() {
        return (issue.xdEntity.explicitTags).entityIterable
    }

    override fun remove(element: jetbrains.charisma.persistent.issueFolders.IssueTag): Boolean {
        if (!sourceIssue.canTagUntag(element))
            throw jetbrains.youtrack.gaprest.exception.LocalizedForbiddenException("Issue.cant_untag_issue")
        return super.remove(element)
    }

    /**
     * Bulk removal is passed unchanged to the base class.
     */
    override fun removeAll(elements: kotlin.collections.Collection<jetbrains.charisma.persistent.issueFolders.IssueTag>): Boolean {
        return super.removeAll(elements)
    }
}

/*
 * Holds only a tag name. select looks the tag up for the current user on each call and wraps it in
 * a new TagFieldValue with the same matching start, or returns null when no such tag exists.
 */
package jetbrains.charisma.parser.filter

import jetbrains.charisma.persistent.currentUser
import jetbrains.mps.parser.runtime.prefixTree.IValueSelector
import jetbrains.youtrack.persistent.XdIssueTag
import kotlinx.dnq.toXd

class TagFieldValueSelector(name: String, matchingStart: Int) : TagFieldValue(name, matchingStart),
    IValueSelector<TagFieldValue?> {
    private val issueTag: XdIssueTag?
        private get() = XdIssueTag.Companion.find(currentUser.get().toXd(), name)

    override fun select(): TagFieldValue? {
        return issueTag?.let { TagFieldValue(it, matchingStart) }
    }
}

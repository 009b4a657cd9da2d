/*
 * Carries one search page both ways. The client sends an issue, a folder source, a query and a
 * size, and the server answers with index, total and the found issues filled in.
 */
package jetbrains.charisma.persistent.issue

import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.IssueFolder
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.readOnlyDelegate

open class SearchPage(
        val issue: Issue? = null,
        val folder: IssueFolder? = null,
        val projectId: String? = null,
        val folderId: String? = null,
        val tagId: String?=null,
        val query: String = "",
        val pageSize: Int = 0,
        val index: Long = 0,
        val total: Long = 0,
        private val _foundIssues: Iterable<Issue> = emptyList()
) : DelegateProvider<SearchPage>() {

    /**
     * The id is taken from issue, so reading it on a page without an issue throws
     * NullPointerException.
     */
    public override val id: String
        get() = issue!!.entity.toIdString()

    /**
     * Exposes the private _foundIssues list through readOnlyDelegate instead of as a plain
     * constructor property.
     */
    val foundIssues: Iterable<Issue> by readOnlyDelegate { _foundIssues }
}

/*
 * Orders issues within an issue tag, optionally narrowing the ordering provider's query with
 * `subQuery`. `mpsClass` is resolved from the folder entity once, on first use and without
 * synchronization.
 */
package jetbrains.charisma.persistent.sortOrder

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.IssueFolder
import jetbrains.charisma.persistent.IssueTagOrderedIssuesProvider
import jetbrains.charisma.smartui.persistent.IssueTagImpl
import jetbrains.dnq.lang.asPersistentClass
import jetbrains.exodus.entitystore.Entity

open class IssueTagIssueOrder(
        issueTag: IssueFolder? = null,
        @JsonIgnore
        private val subQuery: String? = null
) : IssueFolderSortOrder(issueTag) {

    override val mpsClass: IssueTagImpl by lazy(LazyThreadSafetyMode.NONE) {
        folder!!.entity.asPersistentClass() as IssueTagImpl
    }

    override fun getOrderedIssuesProvider(entity: Entity): IssueTagOrderedIssuesProvider {
        return object: IssueTagOrderedIssuesProvider(entity) {
            override fun getQuery(): String {
                return if (subQuery != null) {
                    // `joinQueries` combines the tag's own query with `subQuery`; if it returns
                    // null, the tag's query alone is used.
                    joinQueries(super.getQuery(), subQuery) ?: super.getQuery()
                } else {
                    super.getQuery()
                }
            }
        }
    }

    override val leading: Issue?
        get() = super.leading

    override val moved: Issue?
        get() = super.moved

}

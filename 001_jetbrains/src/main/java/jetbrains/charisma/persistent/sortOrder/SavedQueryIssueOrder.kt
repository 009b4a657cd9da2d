package jetbrains.charisma.persistent.sortOrder

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.charisma.persistent.IssueFolder
import jetbrains.charisma.persistent.SavedQueryOrderedIssuesProvider
import jetbrains.charisma.persistent.issue.SavedQueryWithSubQueryOrderedIssuesProvider
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl
import jetbrains.dnq.lang.asPersistentClass
import jetbrains.exodus.entitystore.Entity

/**
 * Orders the issues of a saved query; a non-null subQuery narrows the query used when moving.
 */
open class SavedQueryIssueOrder(
        savedQuery: IssueFolder? = null,
        @JsonIgnore
        private val subQuery: String? = null
) : IssueFolderSortOrder(savedQuery) {

    /**
     * Resolved once and not thread-safe; it throws if there is no folder or the folder is not a
     * saved query.
     */
    override val mpsClass: SavedQueryImpl by lazy(LazyThreadSafetyMode.NONE) {
        folder!!.entity.asPersistentClass() as SavedQueryImpl
    }

    override fun getOrderedIssuesProvider(entity: Entity): SavedQueryOrderedIssuesProvider =
            if (subQuery != null) SavedQueryWithSubQueryOrderedIssuesProvider(subQuery, entity)
            else SavedQueryOrderedIssuesProvider(entity)
}

package jetbrains.charisma.persistent.sortOrder

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.charisma.persistent.IssueFolder
import jetbrains.charisma.persistent.ProjectOrderedIssuesProvider
import jetbrains.dnq.lang.asPersistentClass
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.ProjectImpl

/**
 * Orders the issues of a project; a non-null subQuery narrows the query used when moving.
 */
open class ProjectSortOrder(
        project: IssueFolder? = null,
        @JsonIgnore
        private val subQuery: String? = null
) : IssueFolderSortOrder(project) {

    /**
     * Resolved once and not thread-safe; it throws if there is no folder or the folder is not a
     * project.
     */
    override val mpsClass: ProjectImpl by lazy(LazyThreadSafetyMode.NONE) {
        folder!!.entity.asPersistentClass() as ProjectImpl
    }

    override fun getOrderedIssuesProvider(entity: Entity): ProjectOrderedIssuesProvider {
        return object : ProjectOrderedIssuesProvider(entity) {
            override fun getQuery(): String = joinQueries(super.getQuery(), subQuery)
        }
    }
}

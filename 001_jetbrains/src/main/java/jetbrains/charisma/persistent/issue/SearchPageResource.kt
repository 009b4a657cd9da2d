/*
 * Answers POST on searchPage by resolving the requested issue and optional folder source through
 * secured or readable lookups. It then asks SearchPageService for a page and wraps the service's
 * triple of found entities, index and total into a new SearchPage that echoes the resolved inputs.
 */
package jetbrains.charisma.persistent.issue

import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.Context
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.UriInfo

import jetbrains.charisma.main.findSecuredOrNull
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.IssueFolder
import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.issueFolders.WatchFolder
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.service.SearchPageService
import jetbrains.charisma.smartui.persistent.IssueTagImpl
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl
import jetbrains.charisma.smartui.watchFolder.SpecialFolders
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.persistent.ProjectImpl
import jetbrains.youtrack.gaprest.RestInternal
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.exception.require

/**
 * The most issues a search page holds, whatever size the client asks for.
 */
private const val MAX_PAGE_SIZE = 100

@Path("searchPage")
@Produces(MediaType.APPLICATION_JSON)
@RestInternal
class SearchPageResource : Resource<Entity> {

    /**
     * The service is fetched from ServiceLocator by bean name on each read, not held in a field.
     */
    val service: SearchPageService
        get() = ServiceLocator.getBean("searchPageService") as SearchPageService

    @Context
    private lateinit var args: UriInfo

    @POST
    fun getPage(page: SearchPage): SearchPage {
        page.require(SearchPage::issue)
        // An issue that was sent but that findSecuredOrNull does not return gives 404 Not Found.
        val issue = page.issue?.findSecuredOrNull() ?: throw NotFoundException()
        // The folder comes from whichever of folder, projectId, folderId or tagId the client supplied
        val folder: IssueFolder? = when {
            // Branches are tried in order, so if several sources are sent only the first wins, for
            // example folder over projectId. A source that resolves to nothing leaves folder null
            // rather than failing.
            page.provides(SearchPage::folder) ->
                page.folder?.findSecuredOrNull()
            page.provides(SearchPage::projectId) ->
                page.projectId?.let { ProjectImpl.findReadableProject(it, loggedInUser)?.let { XodusDatabase.wrap(Project::class.java, it) } }
            // Saved queries and tags both become folders through WatchFolder.wrap before the
            // secured lookup.
            page.provides(SearchPage::folderId) ->
                page.folderId?.let { SavedQueryImpl.findById(it)?.let { WatchFolder.wrap(it).findSecuredOrNull() } }
            page.provides(SearchPage::tagId) ->
                page.tagId?.let { IssueTagImpl.findById(it)?.let { WatchFolder.wrap(it).findSecuredOrNull() } }
            else -> null
        }
        // The size is only capped, not floored: 250 becomes 100 and 5 stays 5. With no size sent,
        // it defaults to 20.
        val pageSize = if (page.provides(SearchPage::pageSize)) Math.min(MAX_PAGE_SIZE, page.pageSize) else 20
        val query = if (page.provides(SearchPage::query)) page.query else ""
        val pageResult = service.getPage(issue.entity, folder, query, pageSize)
        // projectId is echoed only when the folder is a Project, and folderId comes from
        // SpecialFolders for any resolved folder.
        return SearchPage(
                issue = issue,
                folder = folder,
                projectId = (folder as? Project)?.shortName,
                folderId = folder?.let { SpecialFolders.getFolderId(it.entity) },
                query = query,
                pageSize = pageSize,
                index = pageResult.second.toLong(),
                total = pageResult.third.toLong(),
                _foundIssues = pageResult.first.map { XodusDatabase.wrap(Issue::class.java, it) }
        )
    }
}

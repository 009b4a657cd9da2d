/*
 * Exposes an issue's watcher information as a secured resource: its star state, its watcher
 * collection, and the watchers of duplicate issues, each wrapped as an IssueWatcher. Constructing
 * it with an issue records that issue's entity as the single issue in the shared GapContext.
 * Access checks defer to the issue.
 */
package jetbrains.charisma.persistent.issue

import jetbrains.charisma.persistent.Issue
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.readOnlyDelegate

open class IssueWatchers(internal val issue: jetbrains.charisma.persistent.Issue? = null) : DelegateProvider<IssueWatchers>(), Secured {
  init {
    if (issue != null) {
      jetbrains.charisma.persistent.GapContext.value.singleIssue = issue.entity
    }
  }

  /**
   * Created on first use and then reused, and null when there is no issue.
   */
  private val _issueWatchers: jetbrains.charisma.smartui.watchFolder.IssueWatchers? by lazy {
    if (issue != null) jetbrains.charisma.smartui.watchFolder.IssueWatchers(issue.entity) else null
  }

  var hasStar: Boolean by delegate(jetbrains.charisma.persistent.issue.IssueWatchersHasStar)
  var issueWatchers: MutableCollection<jetbrains.charisma.persistent.issue.IssueWatcher> by delegate(jetbrains.charisma.persistent.issue.IssueWatchersIssueWatchers)
  open val duplicateWatchers: List<jetbrains.charisma.persistent.issue.IssueWatcher> by readOnlyDelegate {
    val watchers = _issueWatchers!!
    watchers.duplicatesWatchers.entries.map {
      // Each map entry pairs a user entity with an issue entity, and the starred flag shows
      // whether that user stars the duplicate.
      jetbrains.charisma.persistent.issue.IssueWatcher(jetbrains.youtrack.gaprest.db.XodusDatabase.wrap(jetbrains.charisma.persistence.user.User::class.java, it.key) as jetbrains.charisma.persistence.user.User, jetbrains.youtrack.gaprest.db.XodusDatabase.wrap(Issue::class.java, it.value) as Issue, watchers.isDuplicateStarrer(it.key))
    }
  }.filter(viewWatchersFilter)

  companion object {
    // Passes when the caller has Read permission on the issue or the issue has any visibleTo link.
    // The second argument is ignored.
    val viewWatchersFilter = { issueWatchers: jetbrains.charisma.persistent.issue.IssueWatchers, _: Any? -> com.jetbrains.teamsys.dnq.kotlin.util.hasAnyPermissions(issueWatchers.issue!!, "Read") || issueWatchers.issue.entity.getLink("visibleTo") != null }
  }

  override val id: String get() {
    return issue?.id ?: ""
  }

  override fun canAccess(): Boolean {
    return issue!!.canAccess()
  }

  override fun updateFrom(that: Entity) {
    super.updateFrom(that)
    apply(that, IssueWatchers::hasStar)
  }
}

/*
 * Represents one user's watch state on one issue as a resource. Reading the star flag returns the
 * value given at construction, while writing it watches or unwatches the issue for that user.
 * Notifying watch rules come from a query over the issue's tags, limited to rules the user owns.
 * Both user and issue must be set before isStarred is written or watchRules is read, since those
 * paths dereference them with !!.
 */
package jetbrains.charisma.persistent.issue

import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.simple
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import kotlinx.dnq.toXd
import kotlin.reflect.KProperty

open class IssueWatcher(private val _user: jetbrains.charisma.persistence.user.User? = null, private val _issue: jetbrains.charisma.persistent.Issue? = null, private val _isStarred: Boolean = false) : DelegateProvider<IssueWatcher>() {
  /**
   * The id comes from the user, so a watcher built without a user gets an empty id.
   */
  override val id: String get() {
    return _user?.id ?: ""
  }

  open val user: jetbrains.charisma.persistence.user.User? by readOnlyDelegate { _user }
  open val issue: jetbrains.charisma.persistent.Issue? by readOnlyDelegate { _issue }

  // Notifying watch rules of the user's tags on this issue, one per rule type
  open val watchRules: List<jetbrains.charisma.persistent.issueFolders.WatchRuleType> by readOnlyDelegate {
    // Flattens the rule lists of every matching WatchRule, drops non-notifying entries and keeps
    // the first entry of each type, so two notifying rules of one type give one item.
    rules.map { jetbrains.youtrack.gaprest.db.XodusDatabase.wrap(jetbrains.charisma.persistent.issueFolders.WatchRule::class.java, it).rules.orEmpty() }.flatten().filter { it.notify }.distinctBy { it.type }
  }

  var isStarred: Boolean by delegate {
    object : PropertyDelegate<IssueWatcher, Boolean>(simple()) {
      override fun getValue(thisRef: jetbrains.charisma.persistent.issue.IssueWatcher, property: KProperty<*>): Boolean {
        return thisRef._isStarred
      }

      override fun setValue(thisRef: jetbrains.charisma.persistent.issue.IssueWatcher, property: KProperty<*>, value: Boolean) {
        // The write goes to the issue's persistent entity, and the getter keeps returning the
        // constructor flag.
        val issue = thisRef.issue!!
        val user = thisRef.user!!
        if (value) {
          issue.xdEntity.watch(user.entity.toXd<jetbrains.youtrack.persistent.XdUser>())
        }
        else {
          issue.xdEntity.unwatch(user.entity.toXd<jetbrains.youtrack.persistent.XdUser>())
        }
      }

    }
  }

  private val rules: jetbrains.exodus.query.TreeKeepingEntityIterable
    get() {
      // Collects the distinct watchRules linked from the issue's tags, then keeps WatchRule
      // entities whose owner is this user.
      return jetbrains.teamsys.dnq.runtime.queries.QueryOperations.query(jetbrains.teamsys.dnq.runtime.queries.QueryOperations.selectManyDistinct(com.jetbrains.teamsys.dnq.association.AssociationSemantics.getToMany(_issue!!.entity, "tags"), "watchRules"), "WatchRule", jetbrains.exodus.query.LinkEqual("owner", _user!!.entity))
    }

  override fun updateFrom(that: jetbrains.gap.resource.Entity) {
    super.updateFrom(that)
    apply(that, IssueWatcher::isStarred)
  }
}

/*
 * Presents one directed link type of an issue as a REST entity. Direction and type come from the
 * DirectedLink, while counts, the issue list and a paged list are read through delegates from the
 * IssuesView entry for that link. Writes to issues go through LinkValues. updateFrom compares
 * incoming issues with current ones and checks link permission on each issue it removes or adds.
 * Members that reach issuesView(), issue or id dereference both constructor arguments with !!, so
 * they need them to be non-null.
 */
package jetbrains.charisma.persistent.link

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.links.persistent.DirectedLink
import jetbrains.charisma.links.persistent.LinkDirection
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.asIssue
import jetbrains.charisma.smartui.panel.links.IssuesView
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.LinkDelegate
import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.gap.resource.metadata.getPojo
import jetbrains.gap.resource.pojo.POJO
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.filters.gapRequest
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.toXd
import kotlin.reflect.KProperty

open class IssueLink(@field:JsonIgnore private val issuesView: IssuesView? = null,
             @field:JsonIgnore private val directedLink: DirectedLink? = null,
             open val direction: LinkDirection? = directedLink?.direction,
             open val linkType: IssueLinkType? = directedLink?.prototype?.let { XodusDatabase.wrap(IssueLinkType::class.java, it) as IssueLinkType })
    : DelegateProvider<IssueLink>(), Secured {

    // Counts every link in the view entry; it is zero when the view has no entry for this link.
    open val issuesSize: Int by readOnlyDelegate {
        issuesView()?.issueLinks?.size ?: 0
    }

    open val unresolvedIssuesSize: Int by readOnlyDelegate {
        issuesView()?.unresolvedCount ?: 0
    }

    var issues: MutableCollection<Issue> by delegate {
        object : LinkDelegate<IssueLink, MutableCollection<Issue>>(LinkMetaData(resourceFactory = CustomChildLinkSequenceResourceFactory)) {
            override fun getValue(thisRef: IssueLink, property: KProperty<*>): MutableCollection<Issue> {
                // A POJO is read from its property map, giving an empty list when the property is
                // absent; otherwise the result is a live LinkValues collection bound to the
                // property.
                if (thisRef is POJO) {
                    if (thisRef.map[property.name] == null) return mutableListOf()
                    return getPojo(thisRef, property)
                }
                return LinkValues(thisRef, name(property))
            }

            override fun setValue(thisRef: IssueLink, property: KProperty<*>, value: MutableCollection<Issue>) {
                val current = LinkValues(thisRef, name(property))
                // The value is copied before clearing, so passing the current collection itself
                // does not empty the source while it is being re-added.
                val values = value.toList()
                current.clear()
                current.addAll(values)
            }
        }
    }

    val trimmedIssues: List<Issue> by readOnlyDelegate {
        // Paging comes from request parameters. For example, $skipLinks=2 and $topLinks=3 over ten
        // links yields the third through fifth. A non-numeric value makes toInt throw
        // NumberFormatException.
        val skip = gapRequest?.getParameter("\$skipLinks")?.toInt() ?: 0
        val top = gapRequest?.getParameter("\$topLinks")?.toInt() ?: IssuesView.DEFAULT_MAX_SHOW
        entityIterable()
                .drop(skip)
                .take(top)
                .map { it.asIssue }
    }

    @get:JsonIgnore
    val issue: XdIssue
        get() = issuesView!!.issue.toXd()

    // The id is the prototype id followed by the direction suffix, e.g. "42" outward gives "42s".
    override val id get() = directedLink!!.issueLinkId()

    override fun canAccess(): Boolean = true

    // Reading is always allowed, but updating requires LINK permission on the owning issue.
    override fun canUpdate(): Boolean = issue.isAccessible(Operation.LINK)

    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        super.updateFrom(that)
        val that = that as IssueLink
        // Runs only when the incoming entity provides issues. For example, current {A, B} and
        // incoming {B, C}: B is kept, A is removed and C is added, each after assertCanLink.
        if (that.provides(IssueLink::issues)) {
            val thatIssues = that.issues.map { (it as DatabaseEntity).find() as Issue }.toMutableSet()
            val toRemove = linkedSetOf<Issue>()
            for (my in issues) {
                if (thatIssues.contains(my)) {
                    thatIssues.remove(my)
                } else {
                    my.assertCanLink()
                    toRemove.add(my)
                }
            }
            // Removal waits until the loop ends so that issues is not modified while it is being
            // iterated.
            issues.removeAll(toRemove)
            // Every issue to add is checked before any is added, but removals have already been
            // applied if a check throws.
            for (their in thatIssues) {
                their.assertCanLink()
            }
            issues.addAll(thatIssues)
        }
    }

    // Lazily maps the links of this link type to their target entities
    internal fun entityIterable(): Iterable<jetbrains.exodus.entitystore.Entity> {
        // There is no view entry for this link, so the result is an empty iteration.
        val issueLinks = issuesView()?.issueLinks ?: return emptyList()
        return object : Iterable<jetbrains.exodus.entitystore.Entity> {
            override fun iterator(): Iterator<jetbrains.exodus.entitystore.Entity> {
                return object : Iterator<jetbrains.exodus.entitystore.Entity> {
                    val itr = issueLinks.iterator()
                    override fun next() = itr.next().to

                    override fun hasNext() = itr.hasNext()
                }
            }
        }
    }

    // Linked issues info of the view for this directed link, if any
    internal fun issuesView() = issuesView!!.linkedIssues[directedLink!!]
}

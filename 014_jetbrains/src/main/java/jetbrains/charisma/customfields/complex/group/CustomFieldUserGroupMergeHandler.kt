/*
 * Keeps group-typed issue custom field values consistent when one user group is merged into
 * another or deleted, and reports whether a group is still referenced. Both change handlers go
 * through visitCustomFields. It takes every distinct group field prototype and queries the issues
 * linked to the affected group under that prototype's link. For each issue it writes back whatever
 * value list the given closure returns.
 */
package jetbrains.charisma.customfields.complex.group

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdGroupProjectCustomField
import jetbrains.charisma.persistence.security.UserGroupMergeHandler
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.LinkEqual
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.toXd
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query
import org.springframework.stereotype.Component

@Component
class CustomFieldUserGroupMergeHandler : UserGroupMergeHandler {

    /**
     * Swaps from for to in each affected issue's values; to is added only when it is absent, so an
     * issue that held both groups ends with a single copy of to.
     */
    override fun groupMerged(from: Entity, to: Entity) {
        val xdFrom = from.toXd<XdUserGroup>()
        val xdTo = to.toXd<XdUserGroup>()
        visitCustomFields(xdFrom) { values ->
            values.toMutableList().apply {
                remove(xdFrom)
                if (!values.contains(xdTo)) {
                    add(xdTo)
                }
            }
        }
    }

    /**
     * The successor is ignored: the deleted group is simply dropped from each value list.
     */
    override fun groupDeleted(deleted: Entity, successor: Entity?) {
        val xdDeleted = deleted.toXd<XdUserGroup>()
        visitCustomFields(xdDeleted) { values -> values.minus(xdDeleted) }
    }

    override fun hasUsages(group: Entity): Boolean = allGroupPrototypes.any { !group.getLinks(it.id).isEmpty }

    private val allGroupPrototypes: Iterable<XdCustomFieldPrototype>
        get() = XdGroupProjectCustomField.all().mapDistinct(XdGroupProjectCustomField::prototype).asIterable()

    private fun visitCustomFields(from: XdUserGroup, closure: (Iterable<XdUserGroup>) -> Iterable<XdUserGroup>) {
        allGroupPrototypes.forEach { prototype ->
            XdIssue.query(LinkEqual(prototype.id, from.entity)).asIterable().forEach { issue ->
                prototype.getValues(issue).filterIsInstance<XdUserGroup>().let { values ->
                    prototype.setValues(issue, closure(values))
                }
            }
        }
    }
}

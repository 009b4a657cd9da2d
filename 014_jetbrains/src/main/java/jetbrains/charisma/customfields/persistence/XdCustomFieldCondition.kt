/*
 * Declares the visibility rule attached to a project custom field, which owns it as parent through
 * its condition link. Subclasses decide whether the field shows in a given issue, whether it is
 * becoming visible or invisible there, and how to assert visibility.
 */
package jetbrains.charisma.customfields.persistence

import jetbrains.charisma.persistence.customfields.CustomFieldConditionImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdParent

abstract class XdCustomFieldCondition(entity: Entity) : XdEntity(entity) {
    var parent: XdProjectCustomField by xdParent(XdProjectCustomField::condition)

    abstract fun isVisibleInIssue(issue: XdIssue): Boolean
    abstract fun becomesVisibleInIssue(issue: XdIssue): Boolean
    abstract fun becomesInvisibleInIssue(issue: XdIssue): Boolean
    abstract fun assertIsVisibleInIssue(issue: XdIssue)

    companion object : XdLegacyEntityType<CustomFieldConditionImpl, XdCustomFieldCondition>()
}

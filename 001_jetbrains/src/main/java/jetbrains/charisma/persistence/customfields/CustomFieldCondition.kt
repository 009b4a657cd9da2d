/*
 * Abstract persistent condition with a nullable parent, resolved by parent_wrapper from
 * ProjectCustomField and its condition property.
 */
package jetbrains.charisma.persistence.customfields

import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.youtrack.gaprest.db.helpers.parent_wrapper
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity

abstract class CustomFieldCondition : XdDatabaseEntity() {
    var parent: ProjectCustomField? by nullableDelegate<_, ProjectCustomField> {
        parent_wrapper(ProjectCustomField::class.java, ProjectCustomField::condition)
    }
}

package jetbrains.charisma.customfields.persistence

import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.asIterable

// Clears the values of project fields that are not visible in this issue
fun XdIssue.satisfyConditions() = project.fields
    .asIterable()
    .forEach { it.takeIf { field -> !field.isVisibleInIssue(this) }?.prototype?.setValue(this, null) }

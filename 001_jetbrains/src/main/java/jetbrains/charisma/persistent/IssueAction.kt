/*
 * Wraps a plugin issue action and the issue it targets as a singleton REST entity, and reads its
 * id, name and description from the action. An update copies only the executing flag, and that
 * flag's delegate runs the action.
 */
package jetbrains.charisma.persistent

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.gaprest.util.SingletonEntity

open class IssueAction constructor(
        @JsonIgnore val action: jetbrains.charisma.plugins.IssueAction? = null,
        @JsonIgnore val issue: Issue? = null
) : SingletonEntity() {
    override val id: String get() = action!!.name

    open val name: String? by readOnlyDelegate { action!!.name }
    open val description: String? by readOnlyDelegate { action!!.description }

    // Setting this to true runs the action on the issue; it always reads as false
    var executing: Boolean by delegate { IssueActionExecutingDelegate(this) }

    override fun updateFrom(that: Entity) {
        // Copying executing here is the step that triggers the action.
        apply(that, IssueAction::executing)
    }

}

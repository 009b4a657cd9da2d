/*
 * Holds one checkbox's checked flag and position, the values the checkboxes delegate passes on.
 */
package jetbrains.charisma.persistent

import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.integer
import jetbrains.youtrack.gaprest.util.SingletonEntity

open class CheckBox : SingletonEntity() {
    var checked by boolean()
    var position by integer()
}

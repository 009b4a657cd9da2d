/*
 * Backs IssueAction.executing: every read yields false, and writing true executes the owner's
 * action on the owner's issue entity.
 */
package jetbrains.charisma.persistent

import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.simple
import kotlin.reflect.KProperty

class IssueActionExecutingDelegate(private val owner: IssueAction)
    : PropertyDelegate<IssueAction, Boolean>(simple()) {

    override fun getValue(thisRef: IssueAction, property: KProperty<*>) = false

    override fun setValue(thisRef: IssueAction, property: KProperty<*>, value: Boolean) {
        // Writing false does nothing; since executing always reads false, writing true always runs
        // the action.
        if (value && !thisRef.executing) owner.action!!.execute(owner.issue!!.entity)
    }
}

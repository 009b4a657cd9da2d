/*
 * Backs a folder's pinned flag with state kept for each user in the folder's persistent class.
 * Reading reports whether the logged-in user has not unpinned the folder, and writing stores the
 * given value for that user.
 */
package jetbrains.charisma.persistent

import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.simple

import kotlin.reflect.KProperty

class IssueFolderPinnedDelegate(private val owner: IssueFolder) : PropertyDelegate<IssueFolder, Boolean>(simple()) {

    override fun getValue(thisRef: IssueFolder, property: KProperty<*>): Boolean =
            owner.mpsClass.isNotUnpinned(loggedInUser, thisRef.entity)

    override fun setValue(thisRef: IssueFolder, property: KProperty<*>, value: Boolean) {
        owner.mpsClass.setPinned(loggedInUser, value, thisRef.entity)
    }
}

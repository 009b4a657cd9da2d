package jetbrains.charisma.persistent

import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.PropertyMetaData
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.persistent.findCommentDraft
import kotlin.reflect.KProperty

/**
 * Draft comment delegate.
 */
class IssueDraftCommentDelegate(metaData: PropertyMetaData<Issue, DraftIssueComment?>) : PropertyDelegate<Issue, DraftIssueComment?>(metaData) {

    override fun getValue(thisRef: Issue, property: KProperty<*>): DraftIssueComment? {
        // Returns null when the issue has no draft comment.
        return thisRef.xdEntity.findCommentDraft()?.let { XodusDatabase.wrap(DraftIssueComment::class.java, it.entity) }
    }

    override fun setValue(thisRef: Issue, property: KProperty<*>, value: DraftIssueComment?) {
        // The current draft, unless it is the one being assigned, is deleted before the new one
        // is attached, so assigning null only removes it.
        val old = getValue(thisRef, property)
        if (old?.xdEntity?.entity != value?.xdEntity?.entity) old?.xdEntity?.delete()
        value?.issue = thisRef
    }
}

/*
 * Orders keys with pinned ones first, then by data, with tagId breaking ties. For example, an
 * unpinned key with smaller data still sorts after any pinned key.
 */
package jetbrains.charisma.service

class RelevanceKey<T : Comparable<T>>(val pinned: Boolean, val data: T, val tagId: Long) : Comparable<RelevanceKey<T>> {
    override fun compareTo(other: RelevanceKey<T>) = if (pinned)
        if (other.pinned) data.compareTo(other.data).let { if (it == 0) tagId.compareTo(other.tagId) else it } else -1
    else
        if (other.pinned) 1 else data.compareTo(other.data).let { if (it == 0) tagId.compareTo(other.tagId) else it }
}

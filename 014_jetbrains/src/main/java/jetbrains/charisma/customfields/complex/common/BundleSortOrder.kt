/*
 * Moves one bundle element to a new position by rewriting the ordinal of the bundle's fields.
 * doMove puts the moved field before the first element, or right after the leading one. Following
 * elements are shifted up by one only until a gap in the ordinals absorbs the shift. The other
 * overrides convert the generic element wrappers to XdField entities and use the bundle as the
 * ordering key.
 */
package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.persistent.sortOrder.EntityInDatabaseOrder
import jetbrains.youtrack.gaprest.db.util.find
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.first
import kotlinx.dnq.query.size

open class BundleSortOrder<T: BundleElement>(protected val bundle: XdFieldBundle<out XdField>? = null) : EntityInDatabaseOrder<T, XdField>() {
    protected override fun doMove(leading: XdField?, moved: XdField) {
        // Moving needs a bundle, and a null bundle throws here.
        val bundle = bundle!!

        val sorted = bundle.sortedElements
        if (leading == null) {
            // If the first element has ordinal 0, the moved field gets -1 and so sorts ahead of
            // it.
            moved.ordinal = sorted.first().ordinal - 1
        } else {
            // Worked example: A=0, B=1, C=2, moved M=5, leading A. M is skipped and A gives M=1,
            // prev=1. B is not above 1, so B=2. C is not above 2, so C=3. If instead B were 5,
            // then 5>1 and the loop returns with nothing shifted.
            var prevOrdinal: Int? = null
            for (element in sorted.asIterable()) {
                if (element == moved)
                    continue

                if (prevOrdinal != null) {
                    if (element.ordinal > prevOrdinal!!) {
                        return
                    }
                    prevOrdinal = prevOrdinal!! + 1
                    element.ordinal = prevOrdinal!!
                }

                if (element == leading) {
                    moved.ordinal = leading.ordinal + 1
                    prevOrdinal = moved.ordinal
                }
            }
        }
    }

    /**
     * Counts the child fields of the bundle.
     */
    override val sortedElementsCount: Int get() = (bundle?.children as XdQuery<XdField>?).size()

    override val leading: T?
        get() = super.leading as T?

    override val moved: T?
        get() = super.moved as T?

    override val key: XdEntity? get() {
        return bundle as XdEntity?
    }

    override fun unwrapLeading(): XdField? = leading?.xdEntity

    /**
     * Requires a moved element, and a null one throws.
     */
    override fun unwrapMoved(): XdField = moved!!.xdEntity

    protected override fun findLeading(entity: T?): T? = entity?.find() as T?

    protected override fun findMoved(entity: T): T = entity.find() as T

    /**
     * Does nothing by default. Subclasses override it when a move has to reset their ordering
     * first.
     */
    protected open override fun resetOrder() {
        // hook to reset ordering if necessary
    }
}

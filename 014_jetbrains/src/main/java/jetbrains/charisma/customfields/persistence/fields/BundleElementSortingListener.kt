/*
 * Keeps each bundle element's ordinal in line with its bundle's sorting when an element is added
 * or updated. In a bundle without sorting, an added element is moved only when its ordinal of 0
 * clashes with another element's, and then goes after the highest ordinal. Otherwise
 * recalculateOrdinal either places the element just outside the current ordinal range or renumbers
 * the whole bundle through sort.
 */
package jetbrains.charisma.customfields.persistence.fields

import com.jetbrains.teamsys.dnq.database.EntityOperations
import jetbrains.exodus.database.TransientEntity
import jetbrains.youtrack.persistent.listeners.GlobalXdListener
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.first
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.util.entityType
import kotlinx.dnq.util.getDBName
import org.springframework.stereotype.Component

@Component
open class BundleElementSortingListener : GlobalXdListener<XdField>() {
    override fun updatedSync(old: XdField, current: XdField) {
        // A change to the ordinal alone never triggers reordering; any other change does.
        if (EntityOperations.hasChangesExcepting(old.entity as TransientEntity, arrayOf(XdField::ordinal.getDBName(XdField::class.entityType)))) {
            recalculateOrdinal(current)
        }
    }

    open override fun addedSync(added: XdField) {
        val bundle = added.bundle ?: return
        if (bundle.sorting == null) {
            recalculateOrdinalWithoutSorting(added)
        } else {
            recalculateOrdinal(added)
        }
    }

    fun recalculateOrdinalWithoutSorting(element: XdField) {
        val bundle = element.bundle ?: return
        // Only elements still at ordinal 0 can move; if no other element holds 0 it stays,
        // otherwise others at 0, 1, 4 give it 5.
        if (element.ordinal != 0) return
        // Other elements are told apart by name, so any sharing this element's name are left out.
        val toCheck = bundle.children.query(XdField::name ne element.name)

        if (toCheck.query(XdField::ordinal eq element.ordinal).isEmpty) return
        element.ordinal = (toCheck.asIterable().maxBy { it.ordinal }?.ordinal ?: -1) + 1
    }

    private fun recalculateOrdinal(element: XdField) {
        val bundle = element.bundle ?: return
        val sorting = bundle.sorting ?: return

        val elements = bundle.children.query(XdField::name ne element.name)
        // Date-based sorting always re-sorts the whole bundle
        if (sorting.property == XdBundleSortingProperty.ASSEMBLE_DATE || sorting.property == XdBundleSortingProperty.RELEASE_DATE) {
            sort(bundle)
            return
        }

        if (elements.isEmpty) return
        var cmp = sorting.property!!.comparator
        // With desc the comparator is reversed, so the checks below test placement against the
        // descending order.
        if (sorting.desc) cmp = cmp.reversed()

        // Put the element before the first or after the last one if it fits there, otherwise re-sort the bundle
        if (cmp.compare(elements.sortedBy(XdField::ordinal).first, element) > 0) {
            // Example: with others at ordinals 3, 5, 7 and the element sorting before the one at
            // 3, it gets 2, so ordinals can go negative.
            element.ordinal = elements.sortedBy(XdField::ordinal).first.ordinal - 1
        } else if (cmp.compare(elements.sortedBy(XdField::ordinal, false).first, element) < 0) {
            // With the same others, an element sorting after the one at 7 gets 8.
            element.ordinal = elements.sortedBy(XdField::ordinal, false).first.ordinal + 1
        } else {
            sort(bundle)
        }
    }

    // Renumbers all elements of the bundle in the order its sorting gives
    private fun sort(bundle: XdFieldBundle<*>) {
        val sorting = bundle.sorting ?: return
        // All children get ordinals from 0 upward with no gaps, replacing any negative values.
        sorting.property!!.sort(bundle.children, !sorting.desc).forEachIndexed { index, it -> it.ordinal = index }
    }
}

/*
 * Defines the persisted sort modes for field bundles and how each one orders XdField values. Each
 * of the four constants maps through comparator to an in-memory comparator. sort pushes the two
 * date modes into the store query as a property sort and sorts the others in memory. The date
 * comparators cast their arguments, so they apply only to versions or builds.
 */
package jetbrains.charisma.customfields.persistence.fields

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.SortByProperty
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.enum_.XdEnumEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.query
import kotlinx.dnq.util.entityType
import kotlinx.dnq.util.getDBName

class XdBundleSortingProperty(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdBundleSortingProperty>("BundleSortingProperty", LegacyStoreContainer) {
        val NAME by XdBundleSortingProperty.enumField { }
        val RELEASE_DATE by XdBundleSortingProperty.enumField { }
        val ASSEMBLE_DATE by XdBundleSortingProperty.enumField { }
        val SEM_VER by XdBundleSortingProperty.enumField { }

        // Compares dot-separated name parts numerically where both parts are numbers
        private val SEM_VER_COMPARATOR: Comparator<XdField> = Comparator { o1, o2 ->
            val v1 = o1.name.split('.')
            val v2 = o2.name.split('.')
            // Compares part by part up to the shorter length. For example, 1.10 comes after 1.9
            // because 10 > 9, while 1.a against 1.2 falls back to string order.
            for (i in 0 until minOf(v1.size, v2.size)) {
                val n1 = v1[i].toIntOrNull()
                val n2 = v2[i].toIntOrNull()
                val result = if (n1 != null && n2 != null) n1.compareTo(n2) else v1[i].compareTo(v2[i])
                if (result != 0) return@Comparator result
            }
            // With an equal prefix the shorter name comes first, so 1.2 precedes 1.2.1.
            v1.size.compareTo(v2.size)
        }
        private val NAME_COMPARATOR: Comparator<XdField> = Comparator { o1, o2 ->
            o1.name.compareTo(o2.name)
        }
        /**
         * A missing release date counts as 0, so undated versions sort first in ascending order.
         */
        private val RELEASE_DATE_COMPARATOR: Comparator<XdField> = Comparator { o1, o2 ->
            compareByDate(o1, o2, (o1 as XdProjectVersion).releaseDate ?: 0L, (o2 as XdProjectVersion).releaseDate ?: 0L)
        }
        private val ASSEMBLE_DATE_COMPARATOR: Comparator<XdField> = Comparator { o1, o2 ->
            compareByDate(o1, o2, (o1 as XdBuild).assembleDate ?: 0L, (o2 as XdBuild).assembleDate ?: 0L)
        }

        /**
         * The same entity gives 0; otherwise the dates decide, and equal dates fall back to name
         * order.
         */
        internal fun compareByDate(o1: XdField, o2: XdField, rd1: Long, rd2: Long): Int {
            return if (o1 == o2) 0 else rd1.compareTo(rd2).takeIf { it != 0 } ?: o1.name.compareTo(o2.name)
        }
    }

    val comparator: Comparator<XdField>
        get() = when (this) {
            NAME -> NAME_COMPARATOR
            SEM_VER -> SEM_VER_COMPARATOR
            RELEASE_DATE -> RELEASE_DATE_COMPARATOR
            ASSEMBLE_DATE -> ASSEMBLE_DATE_COMPARATOR
            else -> throw java.lang.IllegalArgumentException()

        }

    /**
     * Date modes sort in the query on the stored property and pass asc through; other modes load
     * all values and sort them in memory, reversing the comparator when descending.
     */
    fun <T : XdField> sort(values: XdQuery<out T>, asc: Boolean): Iterable<T> = when {
        this == RELEASE_DATE -> values.query(SortByProperty(null, XdProjectVersion::releaseDate.getDBName(XdProjectVersion::class.entityType), asc)).asIterable()
        this == ASSEMBLE_DATE -> values.query(SortByProperty(null, XdBuild::assembleDate.getDBName(XdBuild::class.entityType), asc)).asIterable()
        else -> values.asIterable().sortedWith(if (asc) this.comparator else this.comparator.reversed())
    }

}

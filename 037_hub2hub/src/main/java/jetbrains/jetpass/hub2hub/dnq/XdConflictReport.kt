/*
 * Groups the conflicts of one hub migration under a report entity whose parent is that migration.
 * Deleting the report cascades to its conflicts. nonDefaultConflicts yields top-level conflicts,
 * but only while the migration allows reading conflicts. countProgress reports the share of
 * conflicts that have any resolution as a whole percentage.
 */
package jetbrains.jetpass.hub2hub.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.and
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.matches
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.not
import kotlinx.dnq.query.query
import kotlinx.dnq.query.size
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdParent

@Suppress("PropertyName")
class XdConflictReport(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdConflictReport>("JPConflictReport", SpringStoreContainer) {
        fun new() = new {}
    }

    val migration by xdParent(XdHubMigration::report)

    val conflicts by xdLink0_N(XdEntityConflict::report, onDelete = OnDeletePolicy.CASCADE)

    // Top-level conflicts whose resolution is not the default one
    val nonDefaultConflicts: XdQuery<XdEntityConflict>
        get() {
            return if (migration.canGetConflicts()) {
                // A conflict with no resolution matches nothing inside not(...), so unresolved
                // top-level conflicts are kept as well.
                conflicts.query(
                    (XdEntityConflict::parent eq null) and
                            not(XdEntityConflict::resolution matches (XdConflictResolution::isDefault eq true))
                )
            } else XdEntityConflict.emptyQuery()
        }

    fun countProgress(): Int {
        val all = conflicts.size()
        val resolved = conflicts.query(XdEntityConflict::resolution ne null).size()
        // Example: 3 resolved of 8 gives 37.5, truncated to 37. With no conflicts, 0/0 is NaN and
        // toInt returns 0.
        return (resolved.toDouble() / all * 100).toInt()
    }
}

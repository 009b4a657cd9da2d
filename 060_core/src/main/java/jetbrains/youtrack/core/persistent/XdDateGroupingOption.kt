/*
 * Exposes the day, week, month and year date grouping options as persistent entities, each fetched
 * from DateGroupingOptionImpl and converted with toXd.
 */
package jetbrains.youtrack.core.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.dates.DateGroupingOptionImpl
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

class XdDateGroupingOption(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<DateGroupingOptionImpl, XdDateGroupingOption>() {
        /**
         * Each of these is a getter, not a stored value, so the lookup runs again on every read.
         */
        val DAY
            get() = DateGroupingOptionImpl.DAY.get().toXd<XdDateGroupingOption>()

        val MONTH
            get() = DateGroupingOptionImpl.MONTH.get().toXd<XdDateGroupingOption>()

        val WEEK
            get() = DateGroupingOptionImpl.WEEK.get().toXd<XdDateGroupingOption>()

        val YEAR
            get() = DateGroupingOptionImpl.YEAR.get().toXd<XdDateGroupingOption>()
    }
}

/*
 * Subclass of SingletonEntity carrying a nullable category and action, each backed by a metadata
 * delegate.
 */
package jetbrains.youtrack.maintenance.statisics

import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.youtrack.gaprest.util.SingletonEntity

open class StatisticsEntry : SingletonEntity() {
        open var category: String? by nullableDelegate()
        open var action: String? by nullableDelegate()
}

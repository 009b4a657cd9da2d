/*
 * Bridges entity-based Refactoring hooks to XdApplicationMetaData: the Entity overrides wrap their
 * argument and forward to open typed overloads, which by default defer to the base check or do
 * nothing.
 */
package jetbrains.youtrack.refactoring

import jetbrains.charisma.refactoring.Refactoring
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdApplicationMetaData

open class XdRefactoring : Refactoring() {
    open fun shouldApply(meta: XdApplicationMetaData): Boolean = super.shouldApply(meta.entity)

    open fun apply(meta: XdApplicationMetaData) {
    }

    override fun apply(meta: Entity) = apply(XdApplicationMetaData.wrap(meta))

    final override fun shouldApply(meta: Entity) = shouldApply(XdApplicationMetaData.wrap(meta))

    fun markApplied() {
        XdApplicationMetaData.saveAsAppliedRefactoring(name)
    }
}

/*
 * eq compares an enum entity's underlying entity with the constant's value. kt wraps a constant's
 * value into the requested EnumEntity type through XodusDatabase.
 */
package jetbrains.youtrack.gaprest.util

import jetbrains.teamsys.dnq.runtime.queries.EnumConst
import jetbrains.youtrack.gaprest.db.EnumEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase

fun EnumEntity.eq(const: EnumConst) = this.entity == const.get()

private inline fun <reified T: EnumEntity> EnumConst.kt(): T = XodusDatabase.wrap(T::class.java, get())

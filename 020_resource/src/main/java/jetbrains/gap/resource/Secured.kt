/*
 * Access rules for an entity. Only canAccess must be implemented. Each stricter check defaults to
 * the one before it, so update, per-property update and delete all fall back to canAccess. Each
 * assert method throws ForbiddenException when its check is false.
 */
package jetbrains.gap.resource

import javax.ws.rs.ForbiddenException
import kotlin.reflect.KProperty1

interface Secured {

  public fun canAccess(): Boolean

  public fun canUpdate() = canAccess()

  public fun canUpdateProperty(property: KProperty1<*, *>) = canUpdate()

  public fun canDelete() = canUpdate()

  @Throws(Exception::class)
  public fun assertAccess() = if (canAccess()) Unit else throw ForbiddenException()

  @Throws(Exception::class)
  public fun assertUpdateAccess() = if (canUpdate()) Unit else throw ForbiddenException()

  @Throws(Exception::class)
  public fun assertUpdateAccess(property: KProperty1<*, *>) = if (canUpdateProperty(property)) Unit else throw ForbiddenException()

  @Throws(Exception::class)
  public fun assertDeleteAccess() = if (canDelete()) Unit else throw ForbiddenException()
}

/*
 * Security filters that pass anything not Secured; for Secured values they defer to canAccess. The
 * child filter ignores its second argument.
 */
package jetbrains.gap.resource

fun <ParentType : Entity> childSecurityFilter() = { e: ParentType, c: Any? -> (e as? Secured)?.canAccess() ?: true }

val rootSecurityFilter: (Entity) -> Boolean
  get() = {
    e: Entity ->
    (e as? Secured)?.canAccess() ?: true
  }

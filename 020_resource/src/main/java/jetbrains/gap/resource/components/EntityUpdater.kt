/*
 * Updates an entity by loading the current one, merging the new one into it with updateFrom, and
 * returning it. Update access is asserted only when the current entity is Secured.
 */
package jetbrains.gap.resource.components

import javax.ws.rs.NotFoundException
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured

interface EntityUpdater<Type : Entity> : EditComponent<Type>, ReadEntityComponent<Type> {
  override fun doApply(entity: Type): Type {
    val current = doGet() ?: throw NotFoundException()
    current.updateFrom(entity)
    return current as Type
  }

  override fun assertUpdateAccess() {
    val current = doGet()
    if (current is Secured)
      current.assertUpdateAccess()
  }
}

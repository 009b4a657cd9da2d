/*
 * Declares a lookup of a build link for an entity, possibly null.
 */
package jetbrains.charisma.customfields.plugin

import jetbrains.exodus.entitystore.Entity

interface BuildDecorator {
  fun getBuildLink(entity: Entity): String?
}

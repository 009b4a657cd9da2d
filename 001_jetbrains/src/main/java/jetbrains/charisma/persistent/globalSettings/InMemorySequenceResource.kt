/*
 * Abstract base for JSON sequence resources of Entity elements, wrapping every element it hands
 * out in a ReadOnlyEntity.
 */
package jetbrains.charisma.persistent.globalSettings

import javax.ws.rs.Produces

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.SequenceGetter
import jetbrains.gap.resource.components.impl.ReadOnlyEntity

@Produces("application/json")
abstract class InMemorySequenceResource : SequenceGetter<Entity> {
    override fun getElementResource(element: Entity): Any = ReadOnlyEntity(element)
}

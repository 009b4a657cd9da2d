/*
 * JAX-RS POST handler. It checks update access, adapts the posted body, which must be a POJO, to
 * baseType, then returns whatever doApply makes of it.
 */
package jetbrains.gap.resource.components

import javax.ws.rs.POST
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.gap.resource.pojo.POJO
import jetbrains.gap.resource.pojo.adapt
import kotlin.reflect.KClass

interface EditComponent<Type : Entity> : Resource<Type> {
  public val baseType: KClass<out Type>

  @POST
  @Produces(MediaType.APPLICATION_JSON)
  public fun post(entity: Entity): Entity {
    assertUpdateAccess()
    return doApply((entity as POJO).adapt<Type>(baseType.java))
  }

  public fun doApply(entity: Type): Type
  public fun assertUpdateAccess()


}

/*
 * JAX-RS PUT handler. It checks replace access, adapts the body to baseType and passes it to
 * doSet. It returns doSet's result and fails if that result is null.
 */
package jetbrains.gap.resource.components

import javax.ws.rs.PUT
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.gap.resource.pojo.POJO
import jetbrains.gap.resource.pojo.adapt
import kotlin.reflect.KClass

interface EntityReplacer<Type : Entity> : EditEntityComponent<Type>, Resource<Type>{
  public val baseType: KClass<out Type>


  @PUT
  fun put(newEntity: Entity): Entity {
    assertReplaceAccess()
    return doReplace((newEntity as POJO).adapt(baseType.java))
  }

  fun doReplace(newEntity: Type): Type {
    @Suppress("UNCHECKED_CAST")
    return doSet(newEntity)!! as Type
  }

  fun assertReplaceAccess()
}

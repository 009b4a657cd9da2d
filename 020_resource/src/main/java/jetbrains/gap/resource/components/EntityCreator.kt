/*
 * Creates an entity from a posted POJO. The POJO is adapted to baseType and its source class is
 * checked to be a subtype. An instance of that class is then built reflectively and filled through
 * updateFrom.
 */
package jetbrains.gap.resource.components

import javax.ws.rs.BadRequestException
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.pojo.POJO
import jetbrains.gap.resource.pojo.adapt
import jetbrains.gap.resource.pojo.sourceClazz
import kotlin.reflect.KClass

interface EntityCreator<Type : Entity> {
  val baseType: KClass<out Type>

  fun doCreate(entity: Type): Type {
    val clazz = baseType.java
    val obj = (entity as POJO).adapt(clazz)

    val actualClazz = obj.sourceClazz()

    // A requested class outside baseType is rejected with HTTP 400 before any instance is built.
    if (!clazz.isAssignableFrom(actualClazz)) {
      throw BadRequestException("Can't create entity of type $actualClazz: subtype of $clazz expected")
    }
    val result = create(actualClazz)
    result.updateFrom(obj)
    return result as Type
  }

  fun create(clazz: Class<out Type>, vararg args: Any): Type {
    // doCreate passes no args, so the class needs a zero-parameter constructor. Only the parameter
    // count is compared, not the parameter types.
    for (cons in clazz.declaredConstructors) {
      if (cons.parameterTypes.size == args.size) {
        return cons.newInstance(*args) as Type
      }
    }
    throw IllegalArgumentException("Class must have a constructor with ${args.size} parameters")
  }
}

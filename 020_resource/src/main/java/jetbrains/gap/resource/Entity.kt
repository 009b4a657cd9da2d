/*
 * Base type for resource entities, whose subtypes Jackson resolves through the \$type property,
 * which defaults to the runtime class name. Equality and hashing use only id. Subclasses override
 * provides, provide and updateFrom; by default every property counts as provided and updating does
 * nothing.
 */
package jetbrains.gap.resource

import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fasterxml.jackson.databind.annotation.JsonTypeIdResolver
import jetbrains.gap.resource.pojo.GapTypeIdResolver
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

@JsonTypeIdResolver(GapTypeIdResolver::class)
@JsonTypeInfo(use = JsonTypeInfo.Id.CUSTOM, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "\$type")
abstract class Entity(){
  companion object {
    val clazz: Class<Entity> = Entity::class.java
  }

  open val `$type`: String
    get() = this::class.java.name

  abstract val id: String

  open fun <X, Y> provides(property: KProperty1<X, Y>) = provides(property.name)

  open fun provides(name: String) = true

  open fun provide(name: String) {}

  fun provide(property: KProperty<*>) {
    provide(property.name)
  }

  open fun updateFrom(that: Entity) {}

  override fun equals(other: Any?): Boolean {
    if (other is Entity) {
      // Entities of different subclasses that share an id are equal.
      return id == other.id
    }
    return false
  }

  override fun hashCode(): Int = id.hashCode()

}

package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.gap.resource.Entity
import java.math.BigDecimal
import java.math.BigInteger
import kotlin.reflect.KProperty

/**
 * Converts a value read from a request body to clazz: a POJO or a JSON object becomes an entity
 * POJO of clazz (or of the more specific class its "$type" names), a string becomes an enum
 * constant, a number becomes the number type asked for. Anything else, and null, is returned as is.
 */
@Suppress("UNCHECKED_CAST")
fun <T> Any?.adapt(clazz: Class<out T>): T {
    val value = this
    return when {
        value == null -> null as T
        value is POJO -> {
            if (clazz.isInstance(value)) {
                value as T
            } else {
                val source = value.sourceClazz
                // The sent type is kept when it is more specific than clazz, or unrelated to it
                // (callers refuse an unrelated type); a less specific one gives way to clazz.
                val target = if (Entity::class.java.isAssignableFrom(clazz) && source.isAssignableFrom(clazz)) clazz as Class<out Entity> else source
                POJOFactory.create(target, value.map) as T
            }
        }
        value is Map<*, *> -> (value as Map<String, Any?>).adaptMapProp(clazz as Class<T>, null)
        value is String && clazz.isEnum -> UncheckedEnum.valueOf(clazz, value) as T
        value is Number -> value.adaptNumber(clazz) as T
        else -> value as T
    }
}

fun <T> adapt(pojo: POJO, clazz: Class<out T>): T = pojo.adapt(clazz)

private val mapper = ObjectMapper()

/**
 * Converts a JSON object read from a request body to type: a map stays a map, an entity type
 * gives an entity POJO (of the class "$type" names when it is sent), any other type is filled by
 * Jackson. property is the property the value is for, if any, and names it in errors.
 */
@Suppress("UNCHECKED_CAST")
fun <Target> Map<String, Any?>.adaptMapProp(type: Class<Target>, property: KProperty<*>?): Target {
    return when {
        Map::class.java.isAssignableFrom(type) -> this as Target
        Entity::class.java.isAssignableFrom(type) -> POJOFactory.create(sourceClazz(this[TYPE_PROPERTY], type as Class<out Entity>), this) as Target
        else -> try {
            mapper.convertValue(this, type)
        } catch (e: IllegalArgumentException) {
            if (property == null) throw e
            throw FieldException(property.name, type, description = "Invalid value of field ${property.name}: ${e.message}")
        }
    }
}

/**
 * The number as the number class type (primitive or boxed); for other types it is returned as is.
 */
fun Number.adaptNumber(type: Class<*>): Any = when (type) {
    Int::class.javaPrimitiveType, Int::class.javaObjectType -> toInt()
    Long::class.javaPrimitiveType, Long::class.javaObjectType -> toLong()
    Short::class.javaPrimitiveType, Short::class.javaObjectType -> toShort()
    Byte::class.javaPrimitiveType, Byte::class.javaObjectType -> toByte()
    Double::class.javaPrimitiveType, Double::class.javaObjectType -> toDouble()
    Float::class.javaPrimitiveType, Float::class.javaObjectType -> toFloat()
    BigDecimal::class.java -> if (this is BigDecimal) this else BigDecimal(toString())
    BigInteger::class.java -> if (this is BigInteger) this else BigDecimal(toString()).toBigInteger()
    else -> this
}

/**
 * Enum lookup for a class known only at run time.
 */
object UncheckedEnum {
    /**
     * The constant of the enum class type named name; IllegalArgumentException when there is none.
     */
    fun valueOf(type: Class<*>, name: String): Any =
            type.enumConstants?.firstOrNull { (it as Enum<*>).name == name }
                    ?: throw IllegalArgumentException("No enum constant ${type.name}.$name")
}

/**
 * Whether name is the getter of a Kotlin Boolean property named "isX", which keeps its name as is.
 */
fun isKotlinIsGetter(name: String): Boolean = name.length > 2 && name.startsWith("is") && Character.isUpperCase(name[2])

/**
 * The property holding the type id of an entity in JSON.
 */
internal const val TYPE_PROPERTY = "\$type"

/**
 * The entity class a JSON object is for: the one its type id names when that is an entity class,
 * else declared.
 */
@Suppress("UNCHECKED_CAST")
internal fun sourceClazz(typeId: Any?, declared: Class<out Entity>): Class<out Entity> {
    val named = (typeId as? String)?.let { GapTypeIdResolver.classForId(it) }
    return if (named != null && Entity::class.java.isAssignableFrom(named)) named as Class<out Entity> else declared
}

package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.pojo.GapNullPropertyException
import jetbrains.gap.resource.pojo.POJO
import jetbrains.gap.resource.pojo.sourceClazz
import kotlin.reflect.KProperty

/**
 * A required value held by the entity object itself. On a POJO (an entity read from a request)
 * the value is the one sent, and a missing or null one is refused as a required field.
 * initializer, when given, supplies the value until one is set.
 */
open class NotNull<R : Entity, T>(meta: PropertyMetaData<R, T>, private val initializer: (() -> T)? = null) : PropertyDelegate<R, T>(meta) {
    private var value: Any? = UNSET

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: R, property: KProperty<*>): T {
        if (thisRef is POJO) {
            if (thisRef.map[property.name] == null) {
                throw GapNullPropertyException(thisRef.sourceClazz(), property.name)
            }
            return getPojo<Any>(thisRef, property) as T
        }
        if (value === UNSET) {
            value = initializer?.invoke() ?: throw IllegalStateException("Property ${name(property)} of ${thisRef.javaClass.name} is not set")
        }
        return value as T
    }

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) {
        this.value = value
    }

    private object UNSET
}

/**
 * An optional value held by the entity object itself, null until set. On a POJO (an entity read
 * from a request) the value is the one sent, null when not sent.
 */
open class Nullable<R : Entity, T>(meta: PropertyMetaData<R, T>) : PropertyDelegate<R, T?>(nullableMeta(meta)) {
    private var value: T? = null

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: R, property: KProperty<*>): T? {
        if (thisRef is POJO) {
            // a value not sent, or sent as null, reads as null
            if (thisRef.map[property.name] == null) return null
            return getPojo<Any>(thisRef, property) as T?
        }
        return value
    }

    override fun setValue(thisRef: R, property: KProperty<*>, value: T?) {
        this.value = value
    }
}

/**
 * The same metadata seen for the nullable value type; the factory serves both.
 */
@Suppress("UNCHECKED_CAST")
private fun <R : Entity, T> nullableMeta(meta: PropertyMetaData<R, T>): PropertyMetaData<R, T?> =
        PropertyMetaData(meta.name, meta.resource as ResourceFactory<R, T?>?, meta.filter)

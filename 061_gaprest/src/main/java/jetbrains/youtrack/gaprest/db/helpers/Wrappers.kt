package jetbrains.youtrack.gaprest.db.helpers

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.exodus.entitystore.Entity as StoredEntity
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.PropertyMetaData
import jetbrains.gap.resource.metadata.getPojo
import jetbrains.gap.resource.pojo.GapNullPropertyException
import jetbrains.gap.resource.pojo.POJO
import jetbrains.gap.resource.pojo.sourceClazz
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlin.reflect.KProperty

/**
 * The stored entity of a database entity that owns a delegated property.
 */
internal fun storedEntityOf(thisRef: Any?, property: KProperty<*>): StoredEntity =
        (thisRef as? DatabaseEntity)?.entity
                ?: throw IllegalStateException("Property ${property.name} is stored in the database, but ${thisRef?.javaClass?.name} is not a database entity")

/**
 * A required value kept as a property of the stored entity, under the delegate's name. An entity
 * read from a request (a POJO) gives the value sent instead, and one not sent (or sent as null) is
 * refused as a required field. A value never stored reads as initializer gives it, else as
 * defaultValue gives it, else fails.
 */
abstract class PrimitiveWrapper<R : Entity, T : Comparable<*>>(meta: PropertyMetaData<R, T>,
                                                              protected val type: Class<T>,
                                                              protected val initializer: (() -> T)? = null,
                                                              private val defaultValue: T? = null) : PropertyDelegate<R, T>(meta) {
    override fun getValue(thisRef: R, property: KProperty<*>): T {
        if (thisRef is POJO) {
            if (thisRef.map[property.name] == null) {
                throw GapNullPropertyException(thisRef.sourceClazz(), property.name)
            }
            return getPojo(thisRef, property)
        }
        @Suppress("UNCHECKED_CAST")
        return PrimitiveAssociationSemantics.get(storedEntityOf(thisRef, property), name(property), type, null) as T?
                ?: initializer?.invoke()
                ?: defaultValue
                ?: throw IllegalStateException("Property ${name(property)} of ${thisRef.javaClass.name} is not set")
    }

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) {
        PrimitiveAssociationSemantics.set(storedEntityOf(thisRef, property), name(property), value as Comparable<*>, type)
    }
}

open class IntWrapper<R : Entity>(meta: PropertyMetaData<R, Int>, initializer: (() -> Int)? = null)
    : PrimitiveWrapper<R, Int>(meta, Int::class.javaObjectType, initializer, 0)

open class ByteWrapper<R : Entity>(meta: PropertyMetaData<R, Byte>, initializer: (() -> Byte)? = null)
    : PrimitiveWrapper<R, Byte>(meta, Byte::class.javaObjectType, initializer, 0)

open class BooleanWrapper<R : Entity>(meta: PropertyMetaData<R, Boolean>, initializer: (() -> Boolean)? = null)
    : PrimitiveWrapper<R, Boolean>(meta, Boolean::class.javaObjectType, initializer, false)

open class LongWrapper<R : Entity>(meta: PropertyMetaData<R, Long>, initializer: (() -> Long)? = null)
    : PrimitiveWrapper<R, Long>(meta, Long::class.javaObjectType, initializer, 0L)

/**
 * A required string; one never stored reads as initializer gives it, else fails.
 */
open class StringWrapper<R : Entity>(meta: PropertyMetaData<R, String>, initializer: (() -> String)? = null)
    : PrimitiveWrapper<R, String>(meta, String::class.java, initializer)

/**
 * An optional string kept as a property of the stored entity; null removes it. On a POJO it is the
 * value sent, null when not sent.
 */
open class StringWrapperNullable<R : Entity>(meta: PropertyMetaData<R, String?>) : PropertyDelegate<R, String?>(meta) {
    override fun getValue(thisRef: R, property: KProperty<*>): String? {
        if (thisRef is POJO) {
            if (thisRef.map[property.name] == null) return null
            return getPojo(thisRef, property)
        }
        return PrimitiveAssociationSemantics.get(storedEntityOf(thisRef, property), name(property), String::class.java, null) as String?
    }

    override fun setValue(thisRef: R, property: KProperty<*>, value: String?) {
        PrimitiveAssociationSemantics.set(storedEntityOf(thisRef, property), name(property), value, String::class.java)
    }

}

/**
 * Long text, kept as a string blob of the stored entity; text never stored reads as "". On a POJO
 * it is the value sent, which must be given.
 */
open class TextWrapper<R : Entity>(meta: PropertyMetaData<R, String>) : PropertyDelegate<R, String>(meta) {
    override fun getValue(thisRef: R, property: KProperty<*>): String {
        if (thisRef is POJO) {
            if (thisRef.map[property.name] == null) {
                throw GapNullPropertyException(thisRef.sourceClazz(), property.name)
            }
            return getPojo(thisRef, property)
        }
        return PrimitiveAssociationSemantics.getBlobAsString(storedEntityOf(thisRef, property), name(property)) ?: ""
    }

    override fun setValue(thisRef: R, property: KProperty<*>, value: String) {
        PrimitiveAssociationSemantics.setBlobWithFixedNewlines(storedEntityOf(thisRef, property), name(property), value)
    }

}

/**
 * An optional value kept as the property propertyName of another stored entity (entity), not of the
 * entity owning the delegate; null removes it. On a POJO it is the value sent, null when not sent.
 */
open class EntityPropertyNullableDelegate<R : Entity, T : Comparable<*>>(val entity: StoredEntity,
                                                                       val type: Class<T>,
                                                                       val propertyName: String,
                                                                       meta: PropertyMetaData<R, T?> = PropertyMetaData())
    : PropertyDelegate<R, T?>(meta) {
    override fun getValue(thisRef: R, property: KProperty<*>): T? {
        if (thisRef is POJO) {
            if (thisRef.map[property.name] == null) return null
            return getPojo(thisRef, property)
        }
        @Suppress("UNCHECKED_CAST")
        return PrimitiveAssociationSemantics.get(entity, propertyName, type, null) as T?
    }

    override fun setValue(thisRef: R, property: KProperty<*>, value: T?) {
        PrimitiveAssociationSemantics.set(entity, propertyName, value as Comparable<*>?, type)
    }
}

// Stand-in for the Xodus-DNQ Kotlin library (kotlinx.dnq, not served by any reachable registry), written from the project's callers.
package kotlinx.dnq

import jetbrains.exodus.query.metadata.PropertyType
import kotlinx.dnq.simple.PropertyConstraintBuilder
import org.joda.time.DateTime
import java.io.InputStream
import kotlin.reflect.KProperty

/**
 * The base of the property and link delegates: the name in the database (the property name
 * unless given) and, inside a query's filter lambda, recording which property is read.
 */
abstract class XdPropertyDelegate<R : XdEntity, T>(val dbPropertyName: String?) {
    /** The Kotlin property name, known once the delegate was found on its class. */
    var propertyName: String? = null
        private set

    internal fun bind(name: String) {
        if (propertyName == null) propertyName = name
    }

    fun dbName(property: KProperty<*>): String = dbPropertyName ?: property.name

    /** The database name, once the delegate is bound to its property. */
    val dbName: String get() = dbPropertyName ?: propertyName ?: throw IllegalStateException("Delegate is not bound to a property")

    operator fun getValue(thisRef: R, property: KProperty<*>): T {
        val template = TemplateEntityHandler.of(thisRef.entity)
        if (template != null) {
            bind(property.name)
            return readInTemplate(template, property)
        }
        return read(thisRef, property)
    }

    operator fun setValue(thisRef: R, property: KProperty<*>, value: T) {
        if (TemplateEntityHandler.of(thisRef.entity) != null) {
            throw UnsupportedOperationException("Properties can't be set while a query is being built")
        }
        write(thisRef, property, value)
    }

    protected abstract fun read(thisRef: R, property: KProperty<*>): T

    protected abstract fun write(thisRef: R, property: KProperty<*>, value: T)

    /** Records the read in the filter being built and returns a stand-in value. */
    internal open fun readInTemplate(template: TemplateEntityHandler, property: KProperty<*>): T {
        template.context?.recordAccess(template.path, this)
        @Suppress("UNCHECKED_CAST")
        return placeholder() as T
    }

    internal abstract fun placeholder(): Any?

    /** Makes a value the query engine compares with the stored ones. */
    internal open fun toStored(value: Any?): Comparable<*>? = value as Comparable<*>?
}

/** Whether a property must have a value on flush. */
enum class XdPropertyRequirement { OPTIONAL, REQUIRED }

/**
 * A property stored as a Xodus property (String, Int, Long, Boolean or DateTime, the latter as
 * milliseconds).
 */
class XdSimpleProperty<R : XdEntity, T>(
        val valueClass: Class<*>,
        dbPropertyName: String?,
        val requirement: XdPropertyRequirement,
        val unique: Boolean,
        val trimmed: Boolean,
        val nullable: Boolean,
        private val zero: Any?,
        private val default: ((R, KProperty<*>) -> T)?,
        val constraints: PropertyConstraintBuilder<R, T>
) : XdPropertyDelegate<R, T>(dbPropertyName) {

    val propertyType: PropertyType get() = PropertyType.PRIMITIVE

    override fun read(thisRef: R, property: KProperty<*>): T {
        val raw = thisRef.entity.getProperty(dbName(property))
        @Suppress("UNCHECKED_CAST")
        if (raw != null) return fromStored(raw) as T
        if (requirement == XdPropertyRequirement.REQUIRED) {
            default?.let { return it(thisRef, property) }
            throw RequiredPropertyUndefinedException(thisRef, property)
        }
        @Suppress("UNCHECKED_CAST")
        return (if (nullable) null else zero) as T
    }

    override fun write(thisRef: R, property: KProperty<*>, value: T) {
        val name = dbName(property)
        val stored = toStored(if (trimmed && value is String) value.trim() else value)
        if (stored == null) {
            thisRef.entity.deleteProperty(name)
        } else {
            thisRef.entity.setProperty(name, stored)
        }
    }

    private fun fromStored(raw: Comparable<*>): Any = when {
        valueClass == DateTime::class.java && raw is Long -> DateTime(raw)
        valueClass == java.lang.Integer::class.java && raw is Number -> raw.toInt()
        valueClass == java.lang.Long::class.java && raw is Number -> raw.toLong()
        else -> raw
    }

    override fun toStored(value: Any?): Comparable<*>? = when (value) {
        null -> null
        is DateTime -> value.millis
        else -> value as Comparable<*>
    }

    override fun placeholder(): Any? = if (nullable) null else zero
}

/** A property stored as a Xodus blob, read as a stream. */
class XdBlobProperty<R : XdEntity, T : InputStream?>(
        dbPropertyName: String?,
        val requirement: XdPropertyRequirement
) : XdPropertyDelegate<R, T>(dbPropertyName) {
    override fun read(thisRef: R, property: KProperty<*>): T {
        val value = thisRef.entity.getBlob(dbName(property))
        if (value == null && requirement == XdPropertyRequirement.REQUIRED) {
            throw RequiredPropertyUndefinedException(thisRef, property)
        }
        @Suppress("UNCHECKED_CAST")
        return value as T
    }

    override fun write(thisRef: R, property: KProperty<*>, value: T) {
        val name = dbName(property)
        if (value == null) thisRef.entity.deleteBlob(name) else thisRef.entity.setBlob(name, value)
    }

    override fun placeholder(): Any? = null
}

/** A (long) text property stored as a Xodus blob string. */
class XdBlobStringProperty<R : XdEntity, T : String?>(
        dbPropertyName: String?,
        val requirement: XdPropertyRequirement,
        val trimmed: Boolean,
        val constraints: PropertyConstraintBuilder<R, T>
) : XdPropertyDelegate<R, T>(dbPropertyName) {
    override fun read(thisRef: R, property: KProperty<*>): T {
        val value = thisRef.entity.getBlobString(dbName(property))
        if (value == null && requirement == XdPropertyRequirement.REQUIRED) {
            throw RequiredPropertyUndefinedException(thisRef, property)
        }
        @Suppress("UNCHECKED_CAST")
        return value as T
    }

    override fun write(thisRef: R, property: KProperty<*>, value: T) {
        val name = dbName(property)
        val v = if (trimmed) value?.trim() else value
        if (v == null) thisRef.entity.deleteBlob(name) else thisRef.entity.setBlobString(name, v)
    }

    override fun placeholder(): Any? = null
}

private fun <R : XdEntity, T> constraintsOf(block: (PropertyConstraintBuilder<R, T>.() -> Unit)?): PropertyConstraintBuilder<R, T> =
        PropertyConstraintBuilder<R, T>().also { if (block != null) it.block() }

// ---- strings

fun <R : XdEntity> xdStringProp(
        trimmed: Boolean = false,
        dbName: String? = null,
        constraints: (PropertyConstraintBuilder<R, String?>.() -> Unit)? = null
): XdSimpleProperty<R, String?> = XdSimpleProperty(String::class.java, dbName, XdPropertyRequirement.OPTIONAL, false, trimmed, true, null, null, constraintsOf(constraints))

fun <R : XdEntity> xdRequiredStringProp(
        unique: Boolean = false,
        trimmed: Boolean = false,
        dbName: String? = null,
        default: ((R, KProperty<*>) -> String)? = null,
        constraints: (PropertyConstraintBuilder<R, String>.() -> Unit)? = null
): XdSimpleProperty<R, String> = XdSimpleProperty(String::class.java, dbName, XdPropertyRequirement.REQUIRED, unique, trimmed, false, "", default, constraintsOf(constraints))

/** A required string whose reads give [default] while it has no value. */
fun <R : XdEntity> xdRequiredStringProp(
        unique: Boolean = false,
        trimmed: Boolean = false,
        dbName: String? = null,
        default: String,
        constraints: (PropertyConstraintBuilder<R, String>.() -> Unit)? = null
): XdSimpleProperty<R, String> = xdRequiredStringProp(unique, trimmed, dbName, { _, _ -> default }, constraints)

// ---- numbers, booleans and dates

fun <R : XdEntity> xdIntProp(
        dbName: String? = null,
        constraints: (PropertyConstraintBuilder<R, Int>.() -> Unit)? = null
): XdSimpleProperty<R, Int> = XdSimpleProperty(java.lang.Integer::class.java, dbName, XdPropertyRequirement.OPTIONAL, false, false, false, 0, null, constraintsOf(constraints))

fun <R : XdEntity> xdRequiredIntProp(
        unique: Boolean = false,
        dbName: String? = null,
        constraints: (PropertyConstraintBuilder<R, Int>.() -> Unit)? = null
): XdSimpleProperty<R, Int> = XdSimpleProperty(java.lang.Integer::class.java, dbName, XdPropertyRequirement.REQUIRED, unique, false, false, 0, null, constraintsOf(constraints))

fun <R : XdEntity> xdLongProp(
        dbName: String? = null,
        constraints: (PropertyConstraintBuilder<R, Long>.() -> Unit)? = null
): XdSimpleProperty<R, Long> = XdSimpleProperty(java.lang.Long::class.java, dbName, XdPropertyRequirement.OPTIONAL, false, false, false, 0L, null, constraintsOf(constraints))

fun <R : XdEntity> xdRequiredLongProp(
        unique: Boolean = false,
        dbName: String? = null,
        constraints: (PropertyConstraintBuilder<R, Long>.() -> Unit)? = null
): XdSimpleProperty<R, Long> = XdSimpleProperty(java.lang.Long::class.java, dbName, XdPropertyRequirement.REQUIRED, unique, false, false, 0L, null, constraintsOf(constraints))

fun <R : XdEntity> xdNullableLongProp(
        dbName: String? = null,
        constraints: (PropertyConstraintBuilder<R, Long?>.() -> Unit)? = null
): XdSimpleProperty<R, Long?> = XdSimpleProperty(java.lang.Long::class.java, dbName, XdPropertyRequirement.OPTIONAL, false, false, true, null, null, constraintsOf(constraints))

fun <R : XdEntity> xdBooleanProp(
        dbName: String? = null
): XdSimpleProperty<R, Boolean> = XdSimpleProperty(java.lang.Boolean::class.java, dbName, XdPropertyRequirement.OPTIONAL, false, false, false, false, null, constraintsOf(null))

fun <R : XdEntity> xdRequiredDateTimeProp(
        dbName: String? = null,
        constraints: (PropertyConstraintBuilder<R, DateTime>.() -> Unit)? = null
): XdSimpleProperty<R, DateTime> = XdSimpleProperty(DateTime::class.java, dbName, XdPropertyRequirement.REQUIRED, false, false, false, DateTime(0L), null, constraintsOf(constraints))

// ---- blobs

fun <R : XdEntity> xdBlobProp(dbName: String? = null): XdBlobProperty<R, InputStream?> =
        XdBlobProperty(dbName, XdPropertyRequirement.OPTIONAL)

fun <R : XdEntity> xdRequiredBlobProp(dbName: String? = null): XdBlobProperty<R, InputStream> =
        XdBlobProperty(dbName, XdPropertyRequirement.REQUIRED)

fun <R : XdEntity> xdBlobStringProp(
        trimmed: Boolean = false,
        dbName: String? = null,
        constraints: (PropertyConstraintBuilder<R, String?>.() -> Unit)? = null
): XdBlobStringProperty<R, String?> = XdBlobStringProperty(dbName, XdPropertyRequirement.OPTIONAL, trimmed, constraintsOf(constraints))

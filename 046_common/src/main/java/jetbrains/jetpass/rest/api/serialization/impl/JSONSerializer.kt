package jetbrains.jetpass.rest.api.serialization.impl

import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.FieldQuery
import kotlin.reflect.KFunction
import kotlin.reflect.KFunction2

/**
 * Writes objects of [sourceClass] as JSON objects of [jsonClass] (a bean with a no-argument
 * constructor), field by field. Each field is set through a setter of the JSON class; its name is
 * the setter's without "set" (`setImportedUsers` gives `importedUsers`). A field is written when
 * the [FieldQuery] names it, or, when the query names no field, if it is selected by default.
 *
 * Every serializer made is known to [asJSON], which picks the one whose source class fits an
 * object best.
 */
open class JSONSerializer<S : Any, J : Any>(val sourceClass: Class<S>, val jsonClass: Class<J>) {

    /** One field: its name, whether it is written by default, and how it is written. */
    protected class Field<S, J>(val name: String, var byDefault: Boolean, val write: (S, J, FieldQuery) -> Unit)

    private val fields = LinkedHashMap<String, Field<S, J>>()

    init {
        JSONSerializers.register(this)
    }

    /** A field whose value is written as it is. */
    fun <V> map(setter: KFunction2<J, V, Unit>, selectByDefault: Boolean = false, getter: S.() -> V) {
        add(Field(fieldName(setter), selectByDefault) { source, json, _ -> setter(json, source.getter()) })
    }

    /** A field holding one object, written by its own serializer with the field's sub-query. */
    fun <V> mapScalar(setter: KFunction2<J, V, Unit>, selectByDefault: Boolean = false, getter: S.() -> Any?) {
        add(Field(fieldName(setter), selectByDefault) { source, json, query ->
            @Suppress("UNCHECKED_CAST")
            setter(json, source.getter().asJSON<Any>(query.getSubQuery(fieldName(setter))) as V)
        })
    }

    /**
     * A field holding objects: the getter is given the field's sub-query; each object it gives is
     * written by its own serializer (a single object likewise).
     */
    fun <V> mapVector(setter: KFunction2<J, V, Unit>, selectByDefault: Boolean = false, getter: S.(FieldQuery) -> Any?) {
        add(Field(fieldName(setter), selectByDefault) { source, json, query ->
            val subQuery = query.getSubQuery(fieldName(setter))
            val value = source.getter(subQuery)
            val written = if (value is Iterable<*>) value.map { it.asJSON<Any>(subQuery) } else value.asJSON<Any>(subQuery)
            @Suppress("UNCHECKED_CAST")
            setter(json, written as V)
        })
    }

    /** Writes the field of the setter when the query names no field. */
    fun selectByDefault(setter: KFunction<*>) {
        val name = fieldName(setter)
        val field = fields[name] ?: throw IllegalArgumentException("${jsonClass.simpleName} has no mapped field $name")
        field.byDefault = true
    }

    protected fun add(field: Field<S, J>) {
        fields[field.name] = field
    }

    /** The names of the fields this serializer writes. */
    val fieldNames: Set<String> get() = fields.keys

    /** The JSON object of [source], with the fields [query] selects. */
    open fun serialize(source: S, query: FieldQuery): J {
        val json = jsonClass.newInstance()
        for (field in fields.values) {
            if (if (query.isDefault) field.byDefault else query.isSelected(field.name)) {
                field.write(source, json, query)
            }
        }
        return json
    }

    companion object {
        /** The field name of a setter: `setName` gives `name`. */
        fun fieldName(setter: KFunction<*>): String {
            val name = setter.name
            return if (name.length > 3 && name.startsWith("set")) name.substring(3).decapitalize() else name
        }
    }
}

/** The serializers made so far; [asJSON] chooses among them. */
internal object JSONSerializers {
    private val serializers = java.util.concurrent.CopyOnWriteArrayList<JSONSerializer<*, *>>()

    fun register(serializer: JSONSerializer<*, *>) {
        serializers.add(serializer)
    }

    /**
     * The serializer whose source class the object is an instance of and that no other such
     * serializer's source class is more specific than; the one made last wins a tie.
     */
    fun find(type: Class<*>): JSONSerializer<Any, Any>? {
        var best: JSONSerializer<*, *>? = null
        for (serializer in serializers) {
            if (serializer.sourceClass.isAssignableFrom(type) &&
                    (best == null || best.sourceClass.isAssignableFrom(serializer.sourceClass))) {
                best = serializer
            }
        }
        @Suppress("UNCHECKED_CAST")
        return best as JSONSerializer<Any, Any>?
    }
}

/**
 * The JSON form of the object, with the fields [query] selects: written by the serializer of its
 * class; an object no serializer takes (a string, a number, a JSON object already) is written as
 * it is, and null stays null.
 */
fun <T> Any?.asJSON(query: FieldQuery): T {
    val value = this
    @Suppress("UNCHECKED_CAST")
    return when (value) {
        null -> null
        else -> JSONSerializers.find(value.javaClass)?.serialize(value, query) ?: value
    } as T
}

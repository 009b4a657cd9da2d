package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer
import jetbrains.gap.resource.Entity

/**
 * Reads a JSON object sent for an entity of clazz as a POJO: the object is kept as a map, and its
 * class is the one "$type" names when that is an entity class, else clazz. Type information is
 * taken from the map, so no type id property is required.
 */
class GapUntypedEntityDeserializer(private val clazz: Class<*>) : StdDeserializer<Any>(clazz) {
    @Suppress("UNCHECKED_CAST")
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): Any {
        val map = ctxt.readValue(p, LinkedHashMap::class.java) as Map<String, Any?>
        return POJOFactory.create(sourceClazz(map[TYPE_PROPERTY], clazz as Class<out Entity>), map)
    }

    override fun deserializeWithType(p: JsonParser, ctxt: DeserializationContext, typeDeserializer: TypeDeserializer): Any =
            deserialize(p, ctxt)
}

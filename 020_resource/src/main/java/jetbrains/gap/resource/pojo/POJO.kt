package jetbrains.gap.resource.pojo

import jetbrains.gap.resource.Entity

/**
 * An entity read from a request body: an object of (a subclass of) sourceClazz whose properties
 * give the values sent in map. Entity.provides(name) tells whether a property was sent at all.
 */
interface POJO {
    /**
     * The sent JSON object: nested objects are maps, arrays are lists, values are unconverted.
     */
    val map: Map<String, Any?>

    /**
     * The entity class the values are for: the one named by "$type" when sent, else the class the
     * resource expects.
     */
    val sourceClazz: Class<out Entity>
}

/**
 * The entity class of this object: the source class of a POJO, else its own class.
 */
@Suppress("UNCHECKED_CAST")
fun <T : Entity> T.sourceClazz(): Class<out T> = if (this is POJO) this.sourceClazz as Class<out T> else javaClass

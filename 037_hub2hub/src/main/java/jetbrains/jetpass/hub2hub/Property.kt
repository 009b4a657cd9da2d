package jetbrains.jetpass.hub2hub

/**
 * A named property value of an entity, as a conflict shows it (the key the entities clash on, or
 * a property describing the local entity) and as a resolution overrides it. Two properties are
 * equal when both name and value are.
 */
class Property(propertyName: String, propertyValue: Comparable<*>?) {
    val name: String = propertyName
    val value: Comparable<*>? = propertyValue

    /** The value as text; null for no value. */
    val valueString: String? get() = value?.toString()

    override fun equals(other: Any?): Boolean =
            this === other || (other is Property && name == other.name && value == other.value)

    override fun hashCode(): Int = 31 * name.hashCode() + (value?.hashCode() ?: 0)

    override fun toString(): String = "$name=$value"
}

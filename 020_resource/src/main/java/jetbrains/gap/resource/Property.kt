package jetbrains.gap.resource

/**
 * Marks a member as a property of the entity's JSON, under [value] when given, else under its own
 * name (see GapAnnotationIntrospector); [serializedUnique] tells that the property alone identifies
 * the value it belongs to (a time zone by its id, a URL holder by its URL).
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class Property(val value: String = "", val serializedUnique: Boolean = false)

package jetbrains.youtrack.gaprest

/**
 * Marks a resource or an entity property as internal to the application's own client: it is left
 * out of the published description of the REST API (see GapResourceIntrospector).
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS, AnnotationTarget.PROPERTY, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER)
annotation class RestInternal

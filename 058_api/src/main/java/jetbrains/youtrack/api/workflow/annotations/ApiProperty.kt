package jetbrains.youtrack.api.workflow.annotations

/**
 * Exposes a property with the given access per API scope, under name when one is given, else
 * under its own name.
 */
@Target(AnnotationTarget.PROPERTY, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ApiProperty(val name: String = "", vararg val access: ApiPropertyAccess)

package jetbrains.youtrack.api.workflow.annotations

/**
 * Exposes a method in the given API scopes, under name when one is given, else under its own
 * name.
 */
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER)
@Retention(AnnotationRetention.RUNTIME)
annotation class ApiMethod(vararg val scopes: ApiScope, val name: String = "")

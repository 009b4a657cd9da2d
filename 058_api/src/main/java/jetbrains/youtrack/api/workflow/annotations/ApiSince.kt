package jetbrains.youtrack.api.workflow.annotations

/**
 * The version (e.g. "2018.2.42312") an API member appeared in.
 */
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY, AnnotationTarget.PROPERTY_GETTER)
@Retention(AnnotationRetention.RUNTIME)
annotation class ApiSince(val value: String)

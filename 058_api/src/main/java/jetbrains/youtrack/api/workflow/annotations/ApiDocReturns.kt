package jetbrains.youtrack.api.workflow.annotations

/**
 * The documentation of what an API method returns.
 */
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER)
@Retention(AnnotationRetention.RUNTIME)
annotation class ApiDocReturns(val value: String)

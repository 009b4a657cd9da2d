package jetbrains.youtrack.api.workflow.annotations

/**
 * Marks a class whose members carry API annotations, so that the API is looked up in it.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class ApiPropertiesContainer

package jetbrains.youtrack.gaprest.filters

/**
 * A resource method answering GET, HEAD or OPTIONS that may change the database.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReadWriteTransactional

/**
 * A resource method answering any other HTTP method that must not change the database.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReadonlyTransactional

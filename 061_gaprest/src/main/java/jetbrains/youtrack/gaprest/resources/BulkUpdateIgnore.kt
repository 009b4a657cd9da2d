package jetbrains.youtrack.gaprest.resources

/**
 * A resource whose entities cannot be changed through bulkUpdate.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class BulkUpdateIgnore

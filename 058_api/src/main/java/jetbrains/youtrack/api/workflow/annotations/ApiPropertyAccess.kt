package jetbrains.youtrack.api.workflow.annotations

/**
 * The access (read-only unless said otherwise) a property has in one API scope.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class ApiPropertyAccess(val access: Access = Access.R, val scope: ApiScope)

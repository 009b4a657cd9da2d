/*
 * Declares a runtime-visible byte limit that SizeLimitingReaderInterceptor reads to cap request
 * bodies.
 */
package jetbrains.jetpass.rest.common.sizeLimit

@Target(
        AnnotationTarget.VALUE_PARAMETER,
        AnnotationTarget.FUNCTION,
        AnnotationTarget.PROPERTY_GETTER,
        AnnotationTarget.PROPERTY_SETTER,
        AnnotationTarget.FIELD
)
@Retention(AnnotationRetention.RUNTIME)
annotation class SizeLimited(val value: Long)

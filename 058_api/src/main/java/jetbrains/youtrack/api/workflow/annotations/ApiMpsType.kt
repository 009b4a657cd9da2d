/*
 * Runtime annotation on functions, properties or getters carrying one ApiMpsTypes value, which
 * reflection can read to get its type name.
 */
package jetbrains.youtrack.api.workflow.annotations

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class ApiMpsType(val value: ApiMpsTypes)

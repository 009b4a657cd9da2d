/*
 * Runtime-retained marker annotation for functions, properties and getters, and, unlike the
 * similar markers beside it, property setters too.
 */
package jetbrains.youtrack.api.workflow.annotations

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class ApiMpsIgnore

/*
 * Runtime-retained marker annotation for functions, properties and property getters, so reflection
 * can detect it at run time.
 */
package jetbrains.youtrack.api.workflow.annotations

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class ApiJsIgnore

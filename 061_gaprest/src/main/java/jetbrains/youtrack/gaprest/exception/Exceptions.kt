/*
 * Checks that an Entity provides required properties and builds the error keys and texts used when
 * a check fails. require and requireNotNull ask the entity whether it provides the property;
 * requireNotNull also reads its value. On failure, throwPropertyRequiredException finds the
 * declaring class and throws a LocalizedFieldException. The string helpers join the class simple
 * name and the field name, and a null class leaves the prefix empty, e.g.
 * "Issue.summary-is-required" or ".summary-is-required".
 */
package jetbrains.youtrack.gaprest.exception

import jetbrains.gap.resource.Entity
import kotlin.reflect.KProperty1
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaGetter

fun <X, Y> Entity.require(p: KProperty1<X, Y>) {
  if (!provides(p)) throwPropertyRequiredException(p)
}

/**
 * Checks a requirement on entity: check throws (e.g. a BadRequestException) when entity does not
 * meet it. Returns entity, so checks can be chained.
 */
fun <T : Entity> require(entity: T, check: (Entity) -> Unit): T {
  check(entity)
  return entity
}

fun <X, Y> Entity.requireNotNull(p: KProperty1<X, Y>) {
  // The || short-circuits, so p.get runs only when the entity provides the property.
  if (!provides(p) || p.get(this as X) == null)
    throwPropertyRequiredException(p)
}

fun <X, Y> throwPropertyRequiredException(p: KProperty1<X, Y>): Nothing {
  val container = getContainer(p)
  throw LocalizedFieldException(p.name, container, fieldRequiredError(container, p.name),
      "Exception.property_is_required", getPropertyReference(container, p))
}

fun getPropertyReference(container: Class<*>?, p: KProperty1<*, *>): String = (container?.simpleName ?: "") + "." + p.name

fun fieldRequiredError(clazz: Class<*>?, p: String): String = (clazz?.simpleName ?: "") + "." + p + "-is-required"

fun fieldRequiredDescription(clazz: Class<*>?, p: String): String = "Property ${clazz?.simpleName ?: ""}.${p} is required"

fun invalidFieldError(clazz: Class<*>?, fieldName: String): String = invalidFieldError(clazz?.simpleName ?: "", fieldName)

fun invalidFieldDescription(clazz: Class<*>?, fieldName: String): String = invalidFieldDescription(clazz?.simpleName ?: "", fieldName)

fun invalidFieldError(name: String, fieldName: String): String = "$name.$fieldName-is-invalid"

fun invalidFieldDescription(name: String, fieldName: String): String = "Property $name.$fieldName is invalid"

private fun <X, Y> getContainer(p: KProperty1<X, Y>): Class<*>? {
  // The getter's declaring class is used first; the backing field is the fallback, and a property
  // with neither gives null.
  if (p.javaGetter != null) return p.javaGetter?.declaringClass
  return p.javaField?.declaringClass
}

/*
 * Reflection helpers that copy property values from one entity into another. Each copies only when
 * the source entity's provides reports the property. Reflective setters throw
 * InvocationTargetException, which these helpers unwrap so callers see the setter's own exception.
 */
package jetbrains.gap.resource

import java.lang.reflect.InvocationTargetException
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1

fun <Source : Entity, Type> Source.apply(that: Entity, property: KMutableProperty1<Source, Type>, body: (Source) -> Type) {
  if (that.provides(property)) {
    try {
      property.set(this, body(that as Source))
    } catch (e: InvocationTargetException) {
      throw e.targetException
    }
  }
}

fun <Source : Entity, Type : Entity> Source.update(that: Entity, property: KProperty1<Source, Type>) {
  // The nested entity already on this object is kept and updated in place from that's value, so
  // the property needs no setter but its value must be non-null.
  if (that.provides(property)) property.get(this).updateFrom(property.get( that as Source))
}

fun <Source : Entity, Type : Entity> Source.applyCollection(that: Entity, property: KProperty1<Source, Collection<Type>>, body: (Source) -> Collection<Type>) {
  if (that.provides(property)) {
    val value = property.get(this) as MutableCollection<Type>
    val target = body.invoke(that as Source)
    // Clearing the MutableCollection in place and then refilling it makes its contents match
    // body's result and drops everything else. If body returns the same collection instance, it
    // ends up empty.
    value.clear()
    value.addAll(target)
  }
}

fun <Source : Entity, Type> Source.apply(that: Entity, property: KMutableProperty1<Source, Type>) {
  if (that.provides(property)) {
    try {
      property.set(this, property.get(that as Source) as Type)
    } catch (e: InvocationTargetException) {
      throw e.targetException
    }
  }
}

/**
 * Copies each of the listed properties that that provides, as apply(that, property) does for one.
 */
@Suppress("UNCHECKED_CAST")
fun <Source : Entity> Source.apply(that: Entity, properties: Source.() -> List<KMutableProperty1<Source, *>>) {
  for (property in properties(this)) {
    apply(that, property as KMutableProperty1<Source, Any?>)
  }
}

fun <R> wrapReflectionInvocation(invokable: () -> R) : R {
  try {
    return invokable.invoke()
  } catch (e: InvocationTargetException) {
    throw e.targetException
  }
}

/**
 * A value that is both an Iterable and a Sequence is returned as is; any other value gets a lazy
 * sequence view.
 */
fun <T> Iterable<T>.toSequenceIfNeeded(): Sequence<T> = when (this) {
  is Sequence<*> -> this as Sequence<T>
  else -> this.asSequence()
}

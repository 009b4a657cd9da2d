/*
 * Declares the builder functions that entity classes call on themselves to get property delegates,
 * plus two reflection helpers that turn raw map values into a property's declared type. Most
 * builders only choose a wrapper or creator (NotNull, Nullable, ReadOnlyDelegateImpl,
 * CachingReadOnlyDelegateImpl or a doCreate* function) and pass their arguments on. Reified type
 * parameters carry the receiver's own type and the value type into those calls. getPojo relies on
 * getBaseType to find the raw class to adapt each value to.
 */
package jetbrains.gap.resource.metadata

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable
import java.lang.reflect.WildcardType
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.components.impl.delegate.SingleValueResourceFactory
import jetbrains.gap.resource.pojo.POJO
import jetbrains.gap.resource.pojo.UncheckedEnum
import jetbrains.gap.resource.pojo.adapt
import jetbrains.gap.resource.pojo.adaptMapProp
import jetbrains.gap.resource.pojo.adaptNumber
import kotlin.reflect.KProperty
import kotlin.reflect.jvm.javaType

/**
 * Builds a non-null delegate whose metadata has no name and the given resource factory, or none
 * when omitted. Type must extend a Base that is a DelegateProvider of one of its own supertypes,
 * so a call inside an entity binds the delegate to that entity's type.
 */
inline fun <reified Type : Base, Base : DelegateProvider<in Base>, reified Target: Any> Type.delegate(factory: ResourceFactory<Type, Target>? = null) = NotNull(PropertyMetaData(name = null, resource = factory))
/**
 * The same metadata, wrapped in Nullable instead of NotNull so the property may hold null.
 */
inline fun <reified Type : Base, Base : DelegateProvider<in Base>, reified Target: Any> Type.nullableDelegate(factory: ResourceFactory<Type, Target>? = null) = Nullable<Type, Target>(PropertyMetaData(name = null, resource = factory))
/**
 * Takes a lambda producing the delegate and leaves building to doCreateDelegate. The lambda must
 * be noinline because an inline function can pass a lambda on as a value only when it is marked
 * that way.
 */
inline fun <reified Type : Base, Base : DelegateProvider<in Base>, reified Target: Any> Type.delegate(noinline factory: () -> Delegate<Type, Target>): Delegate<Type, Target> = doCreateDelegate<Type, Target>(factory = factory)
inline fun <reified Type : Base, Base : DelegateProvider<in Base>, reified Target: Any> Type.nullableDelegate(noinline factory: () -> Delegate<Type, Target>): Delegate<Type, Target> = doCreateNullableDelegate<Type, Target>(factory)
/**
 * Wraps the getter and the optional read-only resource factory in ReadOnlyDelegateImpl. Target has
 * no Any bound, so nullable value types are allowed.
 */
inline fun <reified Type : Base, Base : DelegateProvider<in Base>, reified Target> Type.readOnlyDelegate(resource: ReadOnlyResourceFactory<Type, Target>? = null, noinline getter: () -> Target): ReadOnlyDelegate<Type, Target> = ReadOnlyDelegateImpl(getter, resource)
/**
 * The same builders given only the value type (the entity type being that of the receiver), or
 * the value type and the entity type in that order; no resource factory is set.
 */
inline fun <reified Target : Any> DelegateProvider<*>.delegate() = NotNull(PropertyMetaData<Entity, Target>(name = null, resource = null))
inline fun <reified Target : Any> DelegateProvider<*>.nullableDelegate() = Nullable(PropertyMetaData<Entity, Target>(name = null, resource = null))
inline fun <reified Target : Any, reified Type : Entity> Type.nullableDelegate() = Nullable(PropertyMetaData<Type, Target>(name = null, resource = null))
/**
 * The same builders given the entity type and the value type (the entity type may be left to
 * inference with `_`).
 */
@JvmName("delegateOfType") inline fun <reified Type : DelegateProvider<*>, reified Target : Any> Type.delegate(noinline factory: () -> Delegate<Type, Target>): Delegate<Type, Target> = doCreateDelegate<Type, Target>(factory = factory)
/**
 * Only for calls naming the types: a call that names none keeps resolving to the builder above.
 */
@Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")
@kotlin.internal.LowPriorityInOverloadResolution
@JvmName("nullableDelegateOfType") inline fun <reified Type : DelegateProvider<*>, reified Target : Any> Type.nullableDelegate(noinline factory: () -> Delegate<Type, out Target?>): Delegate<Type, Target?> = doCreateNullableDelegate<Type, Target?> { factory() as Delegate<Type, Target?> }
/**
 * The JvmName is needed because both Type parameters erase to DelegateProvider, which gives this
 * function the same JVM signature as the readOnlyDelegate builder above.
 */
@JvmName("readOnlyDelegateOfType") inline fun <reified Type : DelegateProvider<*>, reified Target> Type.readOnlyDelegate(resource: ReadOnlyResourceFactory<Type, Target>? = null, noinline getter: () -> Target): ReadOnlyDelegate<Type, Target> = ReadOnlyDelegateImpl(getter, resource)
/**
 * Like readOnlyDelegate but only for entity-valued properties. By default it attaches a new
 * SingleValueResourceFactory; pass null to attach none.
 */
inline fun <reified Type : Base, Base : DelegateProvider<in Base>, reified Target: Entity> Type.editableDelegate(resource: ReadOnlyResourceFactory<Type, Target>? = SingleValueResourceFactory(), noinline getter: () -> Target): ReadOnlyDelegate<Type, Target> = ReadOnlyDelegateImpl(getter, resource)
/**
 * Takes the same arguments as readOnlyDelegate, but they go to CachingReadOnlyDelegateImpl
 * instead.
 */
inline fun <reified Type : Base, Base : DelegateProvider<in Base>, reified Target: Any> Type.cachingReadOnlyDelegate(resource: ReadOnlyResourceFactory<Type, Target>? = null, noinline getter: () -> Target): ReadOnlyDelegate<Type, Target> = CachingReadOnlyDelegateImpl(getter, resource)

// primitives:
inline fun <reified Type: Base, Base : DelegateProvider<in Base>> Type.integer(noinline initializer: (() -> Int)? = null): Delegate<Type, Int> = doCreateIntWrapper(initializer)
/**
 * The Byte counterpart of integer; as with the other number builders, the initializer is optional
 * and defaults to null.
 */
inline fun <reified Type: Base, Base : DelegateProvider<in Base>> Type.byte(noinline initializer: (() -> Byte)? = null): Delegate<Type, Byte> = doCreateByteWrapper(initializer)
inline fun <reified Type: Base, Base : DelegateProvider<in Base>> Type.boolean(noinline initializer: (() -> Boolean)? = null): Delegate<Type, Boolean> = doCreateBooleanWrapper(initializer)
inline fun <reified Type: Base, Base : DelegateProvider<in Base>> Type.long(noinline initializer: (() -> Long)? = null): Delegate<Type, Long> = doCreateLongWrapper(initializer)
/**
 * The two string builders differ in nullability: string_required gives a non-null String and
 * accepts an initializer, while string gives String? and takes none.
 */
inline fun <reified Type: Base, Base : DelegateProvider<in Base>> Type.string_required(noinline initializer: (() -> String)? = null): Delegate<Type, String> = doCreateStringWrapper(initializer)
inline fun <reified Type: Base, Base : DelegateProvider<in Base>> Type.string(): Delegate<Type, String?> = doCreateStringWrapperNullable()
/**
 * Gives a non-null String delegate with no initializer, built by doCreateTextWrapper rather than
 * by the string wrappers.
 */
inline fun <reified Type: Base, Base : DelegateProvider<in Base>> Type.text(): Delegate<Type, String> = doCreateTextWrapper()

// Resolves a reflected type to its raw class, following the first bound of type variables and wildcards.
fun getBaseType(type: Type): Type {
    // A parameterized type such as List<String> yields its raw class, List.
    if (type is ParameterizedType) {
        return type.rawType
    } else if (type is TypeVariable<*>) {
        // A type variable resolves through its first bound, recursively: T extends Comparable<T>
        // gives Comparable, and an unbounded T gives Object, its only reported bound.
        return getBaseType(type.bounds[0])
    } else if (type is WildcardType) {
        // A wildcard resolves through its first upper bound: ? extends Number gives Number, and a
        // bare ? gives Object.
        return getBaseType(type.upperBounds[0])
    }
    // Plain classes and all other kinds of Type are returned unchanged.
    return type
}

// Reads the property's raw value from the POJO map and adapts it to the property's declared type.
inline fun <Target : Any> getPojo(thisRef: POJO, property: KProperty<*>): Target {
    // A missing key and a stored null both give null here; null matches none of the checks below
    // and reaches the final cast.
    val result = thisRef.map[property.name]

    // Nested maps are converted by adaptMapProp into the raw class of the property's type. This
    // check runs first, ahead of the String, List and Number checks.
    if (result is Map<*, *>) {
        val type = getBaseType(property.returnType.javaType)
        return (result as Map<String, Any?>).adaptMapProp(type as Class<Target>, property) as Target
    }
    if (result is String) {
        val type = getBaseType(property.returnType.javaType)
        // A string becomes an enum constant through UncheckedEnum.valueOf when the property's raw
        // type is an enum. For a String-typed property, the value passes through as it is.
        if (type is Class<*> && Enum::class.java.isAssignableFrom(type)) {
            return UncheckedEnum.valueOf(type, result) as Target
        } else {
            return result as Target
        }
    }
    if (result is List<*>) {
        val javaType = property.returnType.javaType
        // A list is converted element by element to the raw class of the first type argument, so
        // List<Long> adapts each element to Long. If the reflected type is not parameterized, the
        // list falls through to the final cast unchanged.
        if (javaType is ParameterizedType) {
            val actualTypeArgument = javaType.actualTypeArguments[0]
            val realType = getBaseType(actualTypeArgument)
            return result.map { it.adapt(realType as Class<Any>) } as Target
        }
    }
    if (result is Number) {
        // A number is handed to adaptNumber together with the property's reflected type. For
        // example, an Int property reflects as the class int, so a stored Long or Double is
        // adapted to that class.
        val javaType = property.returnType.javaType
        val adaptedNumber = result.adaptNumber(javaType as Class<*>)
        return adaptedNumber as Target
    }
    // Anything else, such as a Boolean or null, is returned through a cast that is unchecked,
    // because Target is not reified.
    return result as Target
}

package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity

/**
 * An entity whose properties are delegated ("var x by string()"), so that each property carries
 * its metadata (name, sub-resource, filter). The builders in DelegateProvider.kt ask the entity for
 * its delegates through the doCreate functions, so an entity kind that stores its values elsewhere
 * (e.g. in a database) overrides them; here the values live in the entity object.
 */
abstract class DelegateProvider<Base> : Entity() {
    fun <R : Entity, T> doCreateDelegate(factory: () -> Delegate<R, T>): Delegate<R, T> = factory()

    fun <R : Entity, T> doCreateNullableDelegate(factory: () -> Delegate<R, T>): Delegate<R, T> = factory()

    open fun <R : Entity> doCreateIntWrapper(initializer: (() -> Int)? = null): Delegate<R, Int> = NotNull(simple(), initializer)

    open fun <R : Entity> doCreateByteWrapper(initializer: (() -> Byte)? = null): Delegate<R, Byte> = NotNull(simple(), initializer)

    open fun <R : Entity> doCreateBooleanWrapper(initializer: (() -> Boolean)? = null): Delegate<R, Boolean> = NotNull(simple(), initializer)

    open fun <R : Entity> doCreateLongWrapper(initializer: (() -> Long)? = null): Delegate<R, Long> = NotNull(simple(), initializer)

    open fun <R : Entity> doCreateStringWrapper(initializer: (() -> String)? = null): Delegate<R, String> = NotNull(simple(), initializer)

    open fun <R : Entity> doCreateStringWrapperNullable(): Delegate<R, String?> = Nullable(simple<R, String>())

    /**
     * Long text; held like a string here.
     */
    open fun <R : Entity> doCreateTextWrapper(): Delegate<R, String> = NotNull(simple())
}

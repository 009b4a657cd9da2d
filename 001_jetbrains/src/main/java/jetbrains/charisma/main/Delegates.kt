/*
 * Helpers for declaring entity properties. One picks a nullable property delegate based on whether
 * the receiver is a POJO. The other builds a bidirectional many-to-many link collection for a
 * database entity.
 */
package jetbrains.charisma.main

import jetbrains.gap.resource.metadata.Delegate
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.Nullable
import jetbrains.gap.resource.metadata.PropertyMetaData
import jetbrains.gap.resource.pojo.POJO
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.LinkDatabaseEntitiesManyToMany
import jetbrains.youtrack.gaprest.db.helpers.bidir_collection
import kotlin.reflect.KClass

infix fun <Type : Base, Base : DelegateProvider<in Base>, Target> Type.lazyLoadNullablePropertyDelegate(load: Type.() -> Unit):
        Delegate<Type, Target> {
    // POJO receivers get a plain Nullable delegate and load is never used; other receivers get a
    // lazy-loading delegate that holds load.
    return if (this is POJO) {
        Nullable<Type, Target>(PropertyMetaData()) as Delegate<Type, Target>
    } else {
        LazyLoadNullablePropertyDelegate<Type, Target>(load) as Delegate<Type, Target>
    }
}

/**
 * name defaults to property; the lambda builds the link manager from the source, the direct and
 * opposite names and the target type.
 */
fun <Self : DatabaseEntity, Target : DatabaseEntity> Self.bidir_many_many(clazz: KClass<Target>, property: String, name: String = property) =
    bidir_collection(clazz, name, { source: Self, directName: String, oppositeName: String, type: KClass<out Target> ->
        LinkDatabaseEntitiesManyToMany<Self, Target>(source, directName, oppositeName, type)
    })

/*
 * Stores a nullable Long as a primitive property on the store entity behind a database-backed
 * resource object. The long_nullable extension declares such properties.
 */
package jetbrains.charisma.main

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics

import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.metadata.Delegate
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.PropertyMetaData
import jetbrains.gap.resource.metadata.simple
import jetbrains.youtrack.gaprest.db.DatabaseEntity

import kotlin.reflect.KProperty

class LongWrapperNullable<Type : DatabaseEntity>(meta: PropertyMetaData<Type, Long?>)
    : PropertyDelegate<Type, Long?>(meta) {

    override fun getValue(thisRef: Type, property: KProperty<*>): Long? {
        // The read goes straight to the store entity under the property's name and passes null as
        // the fallback, so an unset property comes back as null rather than zero.
        return PrimitiveAssociationSemantics.get(thisRef.entity as Entity, name(property), null) as Long?
    }

    override fun setValue(thisRef: Type, property: KProperty<*>, value: Long?) {
        PrimitiveAssociationSemantics.set(thisRef.entity as Entity, name(property), value, Long::class.java)
    }

    /**
     * Keeps the same delegate type when its metadata is replaced, so a copy still reads and writes
     * the same store property.
     */
    override fun cloneWith(meta: PropertyMetaData<Type, Long?>) = LongWrapperNullable(meta)
}

/**
 * Builds the delegate through doCreateNullableDelegate with simple() metadata.
 */
fun <Type : DatabaseEntity, Self : DelegateProvider<in Type>> Self.long_nullable(): Delegate<Type, Long?> =
        doCreateNullableDelegate { LongWrapperNullable(simple()) }

/*
 * Reads one property of an incoming entity object. It uses the value sent with the object when
 * present, and otherwise the stored entity located through its id.
 */
package jetbrains.youtrack.gaprest.util

import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.exception.LocalizedFieldException
import jetbrains.youtrack.gaprest.exception.fieldRequiredError
import jetbrains.youtrack.gaprest.exception.getPropertyReference

import kotlin.reflect.KProperty1

fun <Type : DatabaseEntity, ValueType> getFromPojoOrFind(pojo: Type, property: KProperty1<Type, ValueType>, required: Boolean = false): ValueType? =
        when {
            pojo.provides(property) -> property.get(pojo)
            // Reached only when the property is absent but an id is provided; the property is then
            // read from pojo.find().
            pojo.provides(DatabaseEntity::id) -> property.get(pojo.find())
            // With neither the property nor an id present, required=true throws a localized
            // "property is required" error; otherwise the result is null.
            required -> throw LocalizedFieldException(property.name,
                    pojo.javaClass,
                    fieldRequiredError(pojo.javaClass, property.name),
                    "Exception.property_is_required",
                    getPropertyReference(pojo.javaClass, property))
            else -> null
        }

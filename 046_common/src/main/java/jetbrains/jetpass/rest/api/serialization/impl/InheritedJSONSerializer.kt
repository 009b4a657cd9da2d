package jetbrains.jetpass.rest.api.serialization.impl

import java.beans.Introspector
import java.lang.reflect.Method
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.FieldQuery

/**
 * A serializer whose fields are found from the classes: every property the JSON class can be set
 * (including those inherited from its parent JSON classes) that the source class also has a
 * getter for is mapped; an object value is written by its own serializer, and a collection item
 * by item. No field is written by default until [selectByDefault] names it.
 */
open class InheritedJSONSerializer<S : Any, J : Any>(sourceClass: Class<S>, jsonClass: Class<J>) :
        JSONSerializer<S, J>(sourceClass, jsonClass) {

    init {
        val getters = Introspector.getBeanInfo(sourceClass).propertyDescriptors
                .filter { it.readMethod != null }
                .associate { it.name to it.readMethod }
                .toMutableMap()
        // interfaces do not list the properties of the interfaces they extend
        if (sourceClass.isInterface) {
            for (parent in allInterfaces(sourceClass)) {
                for (p in Introspector.getBeanInfo(parent).propertyDescriptors) {
                    if (p.readMethod != null) getters.putIfAbsent(p.name, p.readMethod)
                }
            }
        }
        for (property in Introspector.getBeanInfo(jsonClass).propertyDescriptors) {
            val setter = property.writeMethod ?: continue
            val getter = getters[property.name] ?: continue
            add(Field(property.name, false) { source, json, query ->
                setter.invoke(json, convert(getter.invoke(source), setter, query.getSubQuery(property.name)))
            })
        }
    }

    private fun convert(value: Any?, setter: Method, query: FieldQuery): Any? = when (value) {
        null -> null
        is Iterable<*> -> value.map { it.asJSON<Any>(query) }.let { if (Set::class.java.isAssignableFrom(setter.parameterTypes[0])) it.toSet() else it }
        else -> value.asJSON<Any>(query)
    }

    private fun allInterfaces(type: Class<*>): Set<Class<*>> {
        val result = LinkedHashSet<Class<*>>()
        fun visit(t: Class<*>) {
            for (i in t.interfaces) if (result.add(i)) visit(i)
        }
        visit(type)
        return result
    }
}

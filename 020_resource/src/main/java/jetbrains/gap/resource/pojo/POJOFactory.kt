package jetbrains.gap.resource.pojo

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.ValueFilter
import jetbrains.gap.resource.metadata.getPojo
import org.springframework.cglib.proxy.Enhancer
import org.springframework.cglib.proxy.Factory
import org.springframework.cglib.proxy.MethodInterceptor
import org.springframework.cglib.proxy.MethodProxy
import org.springframework.objenesis.SpringObjenesis
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.javaGetter

/**
 * Builds the POJOs of entity classes and finds the delegates of their properties.
 *
 * A POJO of class C is an object of a subclass of C made at run time that also implements POJO.
 * It is built with C's no-argument constructor when C has one (which must not store anything, as
 * for building an entity before it is saved), so its delegated properties have their delegates;
 * the delegates read the sent values of a POJO (see getPojo). Every getter that can be overridden
 * gives the sent value when one was sent, as do "$type" and provides(name).
 */
object POJOFactory {
    private val objenesis = SpringObjenesis()
    private val getters = ConcurrentHashMap<Class<*>, Map<String, KProperty1<*, *>>>()

    @Suppress("UNCHECKED_CAST")
    fun <T : Entity> create(clazz: Class<T>, map: Map<String, Any?>): T {
        if (Modifier.isFinal(clazz.modifiers)) {
            throw IllegalArgumentException("Entity class ${clazz.name} must be open to be read from a request")
        }
        val interceptor = Interceptor(clazz, map)
        val enhancer = Enhancer()
        enhancer.setSuperclass(clazz)
        enhancer.setInterfaces(arrayOf(POJO::class.java))
        enhancer.setClassLoader(clazz.classLoader)
        val hasNoArgConstructor = clazz.declaredConstructors.any { it.parameterTypes.isEmpty() && !Modifier.isPrivate(it.modifiers) }
        return if (hasNoArgConstructor) {
            enhancer.setCallback(interceptor)
            enhancer.create() as T
        } else {
            enhancer.setCallbackType(MethodInterceptor::class.java)
            val instance = objenesis.newInstance(enhancer.createClass()) as Factory
            instance.setCallbacks(arrayOf(interceptor))
            instance as T
        }
    }

    /**
     * The field holding the delegate of property name in clazz or a superclass, or null when the
     * property is not delegated. Its value is read with get(entity).
     */
    fun getDelegate(clazz: Class<*>, name: String): Field? {
        var c: Class<*>? = clazz
        while (c != null && c != Any::class.java) {
            val field = c.declaredFields.firstOrNull { it.name == "$name\$delegate" }
            if (field != null) {
                field.isAccessible = true
                return field
            }
            c = c.superclass
        }
        return null
    }

    /**
     * Like getDelegate, but only a field holding a delegate of this framework (a property delegate,
     * link delegate or read-only delegate) counts; e.g. a lazy property gives null.
     */
    fun getAndCheckDelegate(clazz: Class<*>, name: String): Field? =
            getDelegate(clazz, name)?.takeIf { ValueFilter::class.java.isAssignableFrom(it.type) }

    /**
     * Kotlin properties of clazz by the name of their getter.
     */
    private fun propertiesByGetter(clazz: Class<*>): Map<String, KProperty1<*, *>> = getters.getOrPut(clazz) {
        try {
            clazz.kotlin.memberProperties
                    .mapNotNull { p -> p.javaGetter?.let { it.name to p } }
                    .toMap()
        } catch (e: UnsupportedOperationException) {
            // not a Kotlin class
            emptyMap()
        } catch (e: Error) {
            // Kotlin metadata that cannot be read
            emptyMap()
        }
    }

    private class Interceptor(val clazz: Class<out Entity>, val map: Map<String, Any?>) : MethodInterceptor {
        override fun intercept(obj: Any, method: Method, args: Array<out Any?>, proxy: MethodProxy): Any? {
            if (method.declaringClass == POJO::class.java) {
                return when (method.name) {
                    "getMap" -> map
                    "getSourceClazz" -> clazz
                    else -> proxy.invokeSuper(obj, args)
                }
            }
            if (method.name == "provides" && args.size == 1 && args[0] is String) {
                return map.containsKey(args[0])
            }
            if (args.isEmpty() && method.returnType != Void.TYPE) {
                if (method.name == "get\$type") {
                    return map[TYPE_PROPERTY] as? String ?: clazz.name
                }
                val property = propertiesByGetter(clazz)[method.name]
                // A property that was not sent is computed by the class itself, if it can be.
                if (property != null && (map.containsKey(property.name) || Modifier.isAbstract(method.modifiers))) {
                    return valueOf(obj as POJO, property)
                }
            }
            return proxy.invokeSuper(obj, args)
        }

        private fun valueOf(pojo: POJO, property: KProperty1<*, *>): Any? {
            if (map[property.name] == null) {
                if (property.returnType.isMarkedNullable) return null
                throw GapNullPropertyException(clazz, property.name)
            }
            return getPojo<Any>(pojo, property)
        }
    }
}

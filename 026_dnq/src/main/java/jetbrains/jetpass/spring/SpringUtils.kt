package jetbrains.jetpass.spring

import org.springframework.beans.BeansException
import org.springframework.context.ApplicationContext
import org.springframework.context.ApplicationContextAware
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Static access to the Spring context of the service. Declared as a bean, it is given the context
 * when Spring starts; code that is not created by Spring then reads its beans through [bean].
 */
class SpringUtils : ApplicationContextAware {

    @Throws(BeansException::class)
    override fun setApplicationContext(applicationContext: ApplicationContext) {
        setSpringContext(applicationContext)
    }

    companion object {
        @Volatile
        private var context: ApplicationContext? = null

        /** The context of the service, or null before Spring has started. */
        @JvmStatic
        fun getSpringContext(): ApplicationContext? = context

        @JvmStatic
        fun setSpringContext(applicationContext: ApplicationContext?) {
            context = applicationContext
        }

        /**
         * A property whose value is the bean of the given name (or, without a name, the one bean of
         * the property's type). The bean is looked up on first read and kept. A required bean that
         * is missing fails the read; a missing optional bean reads as null and is looked up again
         * on the next read.
         */
        inline fun <reified T : Any> bean(name: String? = null, required: Boolean = true): ReadOnlyProperty<Any?, T> =
                BeanProperty(T::class.java, name, required)

        /** The bean of the given name, or the one bean of the type; null if there is none. */
        @JvmStatic
        fun <T> findBean(type: Class<T>, name: String?): T? {
            val ctx = context ?: return null
            return if (name != null) {
                if (ctx.containsBean(name)) ctx.getBean(name, type) else null
            } else {
                val names = ctx.getBeanNamesForType(type)
                when (names.size) {
                    0 -> null
                    1 -> ctx.getBean(names[0], type)
                    else -> ctx.getBean(type)
                }
            }
        }
    }

    class BeanProperty<T : Any>(private val type: Class<T>, private val name: String?, private val required: Boolean) : ReadOnlyProperty<Any?, T> {
        @Volatile
        private var value: T? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): T {
            value?.let { return it }
            val found = findBean(type, name)
            if (found == null) {
                if (required) {
                    val what = name ?: type.name
                    throw IllegalStateException(
                            if (context == null) "Spring context is not started yet, can't get bean $what for ${property.name}"
                            else "There is no bean $what for ${property.name}")
                }
                @Suppress("UNCHECKED_CAST")
                return null as T
            }
            value = found
            return found
        }
    }
}

/** The same as [SpringUtils.bean]. */
inline fun <reified T : Any> bean(name: String? = null, required: Boolean = true): ReadOnlyProperty<Any?, T> =
        SpringUtils.BeanProperty(T::class.java, name, required)

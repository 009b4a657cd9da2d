package jetbrains.jetpass.dao.remote.api

import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Proxy
import java.lang.reflect.WildcardType
import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.dao.api.ItemNotFoundException

/**
 * The handler behind a remote item: a proxy of the item's API interface whose getters read the
 * item's JSON. A field that is not loaded yet is fetched from the service (that field alone) on the
 * first read; [resetField] drops a loaded field so the next read fetches it again. Items the fields
 * refer to are given as the items of their own remote DAO when there is one.
 */
class RemoteInvocationHandler(val dao: RemoteDAO<*, *, *>, val id: String) : InvocationHandler {
    private val json: Any = dao.newJSON(id)
    private val loaded = HashSet<String>().apply { add("id") }

    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
        when (method.name) {
            "equals" -> if (method.parameterCount == 1) {
                val other = args!![0] ?: return false
                if (other === proxy) return true
                val handler = if (Proxy.isProxyClass(other.javaClass)) Proxy.getInvocationHandler(other) else null
                return handler is RemoteInvocationHandler && handler.dao === dao && handler.id == id
            }
            "hashCode" -> if (method.parameterCount == 0) return id.hashCode()
            "toString" -> if (method.parameterCount == 0) return "${dao.itemClass.simpleName}[$id]"
            "getId" -> if (method.parameterCount == 0) return id
        }
        val field = fieldName(method) ?: throw UnsupportedOperationException("${dao.itemClass.simpleName}.${method.name} is not a getter of a remote item")
        val value = synchronized(this) {
            if (field !in loaded) {
                load(field)
            }
            readField(json, field)
        }
        return toItems(value, method.genericReturnType)
    }

    /**
     * Forgets the loaded value of the field: the next read fetches it from the service.
     */
    fun resetField(name: String) {
        synchronized(this) {
            loaded.remove(name)
        }
    }

    /**
     * Takes the given fields' values from JSON the service sent for this item.
     */
    fun merge(from: Any, fields: Collection<String>) {
        synchronized(this) {
            for (field in fields) {
                if (field == "id") continue
                writeField(json, field, readField(from, field))
                loaded.add(field)
            }
        }
    }

    private fun load(field: String) {
        val fetched = dao.fetchField(id, field) ?: throw ItemNotFoundException("No ${dao.itemClass.simpleName} with id $id")
        merge(fetched, listOf(field))
    }

    /**
     * A JSON item of a kind a remote DAO holds becomes that DAO's item; lists are converted item by
     * item. Other values are given as they are (the JSON classes implement the API interfaces).
     */
    private fun toItems(value: Any?, type: java.lang.reflect.Type): Any? {
        if (value == null) return null
        if (value is Iterable<*>) {
            val elementType = ((type as? ParameterizedType)?.actualTypeArguments?.firstOrNull())
                    ?.let { if (it is WildcardType) it.upperBounds.firstOrNull() else it }
            return if (elementType != null) value.map { toItems(it, elementType) } else value
        }
        if (value is IdItem && type is Class<*>) {
            val valueId = value.id ?: return value
            val target = dao.remoteAPI.let { api -> listOf(api.userDAO, api.userGroupDAO) }.firstOrNull { it.itemClass == type }
            if (target != null) {
                return target.getReference(valueId)
            }
        }
        return value
    }

    companion object {
        /**
         * The field a getter reads: getParent reads "parent", isAutoJoin reads "autoJoin".
         */
        fun fieldName(method: Method): String? {
            if (method.parameterCount != 0 || method.returnType == Void.TYPE) return null
            val name = method.name
            val rest = when {
                name.startsWith("get") && name.length > 3 -> name.substring(3)
                name.startsWith("is") && name.length > 2 -> name.substring(2)
                else -> return null
            }
            return rest.substring(0, 1).toLowerCase() + rest.substring(1)
        }

        private fun capitalized(field: String) = field.substring(0, 1).toUpperCase() + field.substring(1)

        private fun readField(json: Any, field: String): Any? {
            val cls = json.javaClass
            val getter = cls.methods.firstOrNull { it.parameterCount == 0 && (it.name == "get" + capitalized(field) || it.name == "is" + capitalized(field)) }
                    ?: throw IllegalArgumentException("${cls.simpleName} has no field $field")
            return try {
                getter.invoke(json)
            } catch (e: InvocationTargetException) {
                throw e.targetException
            }
        }

        private fun writeField(json: Any, field: String, value: Any?) {
            val cls = json.javaClass
            val setter = cls.methods.firstOrNull { it.parameterCount == 1 && it.name == "set" + capitalized(field) && (value == null || it.parameterTypes[0].isInstance(value)) }
                    ?: throw IllegalArgumentException("${cls.simpleName} cannot set field $field")
            try {
                setter.invoke(json, value)
            } catch (e: InvocationTargetException) {
                throw e.targetException
            }
        }
    }
}

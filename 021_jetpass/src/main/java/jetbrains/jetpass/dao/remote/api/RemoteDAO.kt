package jetbrains.jetpass.dao.remote.api

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import javax.ws.rs.WebApplicationException
import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.api.event.Event
import jetbrains.jetpass.client.BaseField
import jetbrains.jetpass.client.BaseFilter
import jetbrains.jetpass.client.FieldPartial
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.DataWriteException
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.api.ItemSequence
import jetbrains.jetpass.dao.api.NotUniqueFieldException
import jetbrains.jetpass.dao.api.ReadDAO
import jetbrains.jetpass.dao.api.SecurityViolationException
import jetbrains.jetpass.dao.remote.api.util.packed.PackedID
import jetbrains.jetpass.dao.remote.api.util.proxyInvocationHandler
import jetbrains.jetpass.rest.dto.ErrorJSON
import jetbrains.mps.webr.rpc.rest.json.common.runtime.Page

/**
 * Reads the items of one kind from a remote user service through its REST client. The items are
 * proxies of the API interface [T] kept in [dataStore] by id: each is loaded with the fields of the
 * default partial, and any other field is fetched when first read (see [RemoteInvocationHandler]).
 * The change events of the service ([newEvent]) drop what they make stale.
 *
 * @param T the API interface of the items, @param J their JSON class, @param P the fields of the partials
 */
abstract class RemoteDAO<T : IdItem, J : IdItem, P : BaseField>(val defaultPartial: FieldPartial<P>) : ReadDAO<T> {

    /**
     * The remote API this DAO belongs to; it sets itself here when it takes the DAO.
     */
    lateinit var remoteAPI: RemoteAPI

    /**
     * The API interface of the items, taken from the type arguments the subclass gives.
     */
    @Suppress("UNCHECKED_CAST")
    val itemClass: Class<T> = run {
        var type: java.lang.reflect.Type? = javaClass.genericSuperclass
        while (type != null) {
            if (type is ParameterizedType && type.actualTypeArguments.size == 3 && RemoteDAO::class.java.isAssignableFrom(type.rawType as Class<*>)) {
                break
            }
            type = ((if (type is ParameterizedType) type.rawType else type) as Class<*>).genericSuperclass
        }
        ((type as? ParameterizedType)?.actualTypeArguments?.get(0) as? Class<T>)
                ?: throw IllegalStateException("${javaClass.name} does not give the item type of its remote DAO")
    }

    /**
     * The items loaded so far, by id.
     */
    val dataStore: MutableMap<PackedID, T> = ConcurrentHashMap()

    protected abstract fun fetchPage(filter: BaseFilter<*>, partial: FieldPartial<P>): Page<J>

    /**
     * The item as JSON with the fields of the partial, or null if the service has no such item.
     */
    protected abstract fun fetchItem(id: String, partial: FieldPartial<P>): J?

    /**
     * A partial of the one field.
     */
    abstract fun createPartial(fieldName: String): FieldPartial<P>

    /**
     * The item as JSON.
     */
    abstract fun toJSON(item: T): J

    /**
     * A JSON reference to the item: only its id is set.
     */
    abstract fun newJSON(id: String): J

    /**
     * The one field of the item as the service has it now, in JSON with that field set.
     */
    fun fetchField(id: String, field: String): J? = fetchItem(id, createPartial(field))

    @Throws(DataAccessException::class)
    override fun get(id: String): T? {
        dataStore[PackedID(id)]?.let { return it }
        val json = try {
            fetchItem(id, defaultPartial)
        } catch (ex: WebApplicationException) {
            throw wrapClientException(ex, id)
        }
        return json?.let { store(it, defaultPartial) }
    }

    /**
     * The item with the id.
     *
     * @throws ItemNotFoundException if there is none
     */
    @Throws(DataAccessException::class)
    fun getNotNull(id: String): T = get(id) ?: throw ItemNotFoundException("No ${itemClass.simpleName} with id $id")

    /**
     * The item with the id, without asking the service whether it exists: a stored item, or a new
     * one that loads its fields when they are read.
     */
    fun getReference(id: String): T = dataStore.getOrPut(PackedID(id)) { newProxy(id) }

    @Throws(DataAccessException::class)
    override fun getAllItems(): ItemSequence<T> = RemoteItemSequence(null)

    /**
     * Puts the item the service sent into the store (or refreshes the stored one with the partial's
     * fields) and gives the stored item.
     */
    protected fun store(json: J, partial: FieldPartial<*>): T {
        val item = getReference(json.id)
        (item.proxyInvocationHandler() as RemoteInvocationHandler).merge(json, partial.fields.map { it.name })
        return item
    }

    /**
     * Applies a change event of the service to the store: a deleted item is dropped; the changed
     * fields of an updated item are loaded again when next read.
     */
    open fun newEvent(event: Event) {
        val targetId = event.targetId ?: return
        when (Event.Type.fromString(event.type)) {
            Event.Type.DELETE -> dataStore.remove(PackedID(targetId))
            Event.Type.UPDATE -> {
                val handler = dataStore[PackedID(targetId)]?.proxyInvocationHandler() as? RemoteInvocationHandler
                if (handler != null) {
                    event.changes?.forEach { handler.resetField(it.name) }
                }
            }
            else -> {
            }
        }
    }

    /**
     * The failure the service answered with, as the DAO exception of its kind: 404 means the item
     * (with the id, if given) is not found, 401 and 403 a security violation, 409 a value that must
     * be unique (of the field the service names) or another conflict.
     */
    fun wrapClientException(ex: WebApplicationException, id: String?): DataAccessException {
        val response = ex.response
        val error = try {
            response?.readEntity(ErrorJSON::class.java)
        } catch (e: RuntimeException) {
            null
        }
        val message = error?.error_description ?: ex.message ?: ex.javaClass.name
        val result = when (response?.status) {
            404 -> ItemNotFoundException(if (id != null) "No ${itemClass.simpleName} with id $id: $message" else message, ex)
            401, 403 -> SecurityViolationException(message, ex)
            409 -> if (error?.error_field != null) NotUniqueFieldException(error.error_field, message, ex) else DataWriteException(message, ex)
            else -> DataAccessException(message, ex)
        }
        if (error?.error != null) {
            result.code = error.error
        }
        return result
    }

    @Suppress("UNCHECKED_CAST")
    private fun newProxy(id: String): T =
            Proxy.newProxyInstance(itemClass.classLoader, arrayOf(itemClass), RemoteInvocationHandler(this, id)) as T

    private class RemoteFilter : BaseFilter<RemoteFilter>()

    /**
     * The items matching a query, fetched a page at a time as the iteration goes.
     */
    private inner class RemoteItemSequence(private val query: String?) : ItemSequence<T> {
        override fun query(query: String?): ItemSequence<T> = RemoteItemSequence(query)

        override fun iterator(): MutableIterator<T> = ReadOnlyIterator(iterator {
            var skip = 0
            while (true) {
                val page = try {
                    fetchPage(RemoteFilter().skip(skip).top(PAGE_SIZE).query(query), defaultPartial)
                } catch (ex: WebApplicationException) {
                    throw wrapClientException(ex, null)
                }
                val items = page.items ?: emptyList()
                for (json in items) {
                    yield(store(json, defaultPartial))
                }
                skip += items.size
                val total = page.total
                if (items.size < PAGE_SIZE || (total != null && skip >= total)) break
            }
        })
    }

    private class ReadOnlyIterator<T>(private val items: Iterator<T>) : MutableIterator<T> {
        override fun hasNext(): Boolean = items.hasNext()
        override fun next(): T = items.next()
        override fun remove() = throw UnsupportedOperationException("The items of a remote service are removed through its DAO")
    }

    companion object {
        const val PAGE_SIZE = 100
    }
}

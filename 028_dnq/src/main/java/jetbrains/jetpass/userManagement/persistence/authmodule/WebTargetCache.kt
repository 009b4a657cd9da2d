package jetbrains.jetpass.userManagement.persistence.authmodule

import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalAuthModule
import java.util.concurrent.ConcurrentHashMap
import javax.ws.rs.client.Client
import javax.ws.rs.client.ClientBuilder

/**
 * The HTTP clients the external auth modules talk to their servers with: one a module, made with
 * the module's timeouts and made anew when they change. Closed with the cache.
 */
open class WebTargetCache {
    private class Entry(val readTimeout: Long?, val connectionTimeout: Long?, val client: Client)

    private val clients = ConcurrentHashMap<String, Entry>()

    /** The client of the module. */
    fun getOrCreateClient(module: XdExternalAuthModule): Client {
        val readTimeout = module.readTimeout
        val connectionTimeout = module.connectionTimeout
        val key = module.uuid
        val entry = clients.compute(key) { _, current ->
            if (current != null && current.readTimeout == readTimeout && current.connectionTimeout == connectionTimeout) {
                current
            } else {
                current?.client?.close()
                Entry(readTimeout, connectionTimeout, newClient(readTimeout, connectionTimeout))
            }
        }
        return entry!!.client
    }

    /** Drops the client of the module with the id (e.g. when the module is deleted). */
    fun remove(moduleId: String) {
        clients.remove(moduleId)?.client?.close()
    }

    /** Closes all clients. */
    fun close() {
        clients.values.forEach { it.client.close() }
        clients.clear()
    }

    protected open fun newClient(readTimeout: Long?, connectionTimeout: Long?): Client {
        val builder = ClientBuilder.newBuilder()
        val client = builder.build()
        readTimeout?.let { client.property(READ_TIMEOUT, it.toInt()) }
        connectionTimeout?.let { client.property(CONNECT_TIMEOUT, it.toInt()) }
        return client
    }

    companion object {
        /** The client properties of the read and connect timeouts, in milliseconds. */
        const val READ_TIMEOUT = "jersey.config.client.readTimeout"
        const val CONNECT_TIMEOUT = "jersey.config.client.connectTimeout"
    }
}

/*
 * Holds the parameters of one login flow along with an insertion-ordered attribute map that can be
 * changed.
 */
package jetbrains.jetpass.auth.module.dnq.authentication

import java.net.URI

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

open class State(val authParameters: Map<String, String>, val isRememberMe: Boolean, val landingUri: URI, val isProxied: Boolean) {
    var proxyURI: URI? = null

    open val attributes: LinkedHashMap<String, Any?> = linkedMapOf()
    /**
     * Property delegate that stores values in attributes under the property's name. A missing or
     * null entry returns default() on every read, and that default is not written back.
     */
    class Attribute<V>(val default: () -> V) : ReadWriteProperty<State, V> {
        override fun getValue(thisRef: State, property: KProperty<*>): V =
                (thisRef.attributes[property.name] as? V) ?: default()

        override fun setValue(thisRef: State, property: KProperty<*>, value: V) {
            thisRef.attributes[property.name] = value
        }
    }
}

/*
 * Lets registered plugin resources serve sub-paths of each element of a Xodus root entity
 * sequence. Assigning pluginResources keeps only the plugins whose type argument equals this
 * class's own and indexes them by path. Each element resource checks that index before the default
 * sub-resource lookup.
 */
package jetbrains.charisma.plugin

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl

import java.lang.reflect.ParameterizedType

import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.entity.RootSequenceElementResource
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.mapping.TypeMapping
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource

open class PluggableResource<T>(store: TransientEntityStoreImpl, values: Array<Pair<Class<out BasePersistentClassImpl>, Class<out DatabaseEntity>>>, typeMapping: TypeMapping? = null, filter: ((DatabaseEntity) -> Boolean)? = null) :
    XodusRootEntitySequenceResource(store, *values, typeMapping = typeMapping, securityFilter = filter) {

    private val pluginResourcesMap = mutableMapOf<String, PluginResource<T>>()

    var pluginResources: Array<PluginResource<T>> = emptyArray()
        get() = field
        set(value) {
            // Non-matching plugins are dropped silently, and when two plugins share a path, the
            // later one replaces the earlier.
            field = value.filter { matchType(it) }.toTypedArray()
            pluginResourcesMap.clear()
            pluginResources.forEach {
                pluginResourcesMap[it.path] = it
            }
        }

    override fun getElementResource(element: DatabaseEntity): Any {
        return object : RootSequenceElementResource<DatabaseEntity>(element, this), DelegateBasedSubResourceGetter<DatabaseEntity> {
            override fun doGetSubResource(path: String): Any {
                // A plugin path shadows any built-in sub-resource of the same name, and the
                // element is cast unchecked to T.
                pluginResourcesMap[path]?.let {
                    return it.invoke(element as T)
                }
                return super.doGetSubResource(path)
            }
        }
    }

    private fun matchType(plugin: PluginResource<in T>): Boolean {
        // This needs a subclass that fixes T concretely and a plugin that implements
        // PluginResource directly; otherwise the cast or first throws.
        val thisType = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments.first()
        val pluginType = plugin.javaClass.genericInterfaces.first { (it as ParameterizedType).rawType == PluginResource::class.java }
                .let { it as ParameterizedType }.actualTypeArguments.first()
        return thisType == pluginType
    }
}

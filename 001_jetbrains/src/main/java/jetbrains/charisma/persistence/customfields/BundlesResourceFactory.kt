/*
 * Service that builds the Bundles resource of a CustomFieldsSettings entity. Plugins are injected
 * as an array. They are indexed by path for sub-resource routing, and those with a mapping add a
 * persistent-class-to-wrapper-class entry used by wrap.
 */
package jetbrains.charisma.persistence.customfields

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl

import java.util.HashMap

import javax.inject.Inject

import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase

import kotlin.jvm.functions.Function2
import kotlin.reflect.KProperty1

import org.springframework.stereotype.Service

@Service
open class BundlesResourceFactory : ReadOnlyResourceFactory<CustomFieldsSettings, Bundles> {
    private val pluginResourcesMap: MutableMap<String, BundlesResourcePlugin> = HashMap()
    private val bundlesMapping: MutableMap<Class<out BasePersistentClassImpl>, Class<out DatabaseEntity>> = HashMap()

    /**
     * Each assignment clears both maps and rebuilds them. When two plugins share a path or
     * persistent class, the later one in the array wins.
     */
    public var pluginResources: Array<BundlesResourcePlugin> = arrayOf()
        @Inject set(value) {
            field = value
            pluginResourcesMap.clear()
            bundlesMapping.clear()
            value.forEach {
                pluginResourcesMap[it.path] = it
                if (it is BundlesResourcePluginWithMapping) {
                    bundlesMapping.put(it.bundleMapping.first, it.bundleMapping.second)
                }
            }
        }

    /**
     * Only persistent classes registered by mapping plugins are covered. The result is cast to
     * Bundle, so a mapping to a class that is not a Bundle fails here with ClassCastException.
     */
    fun wrap(bundle: Entity): Bundle<*> {
        @Suppress("UNCHECKED_CAST")
        return XodusDatabase.wrap<DatabaseEntity>(bundlesMapping, bundle) as Bundle<*>
    }

    /**
     * The filter is ignored. The resource receives the factory's own map instance, so a later
     * plugin injection, which refills that map in place, is visible to it too.
     */
    override fun getSubResourceForEntity(parent: CustomFieldsSettings, property: KProperty1<CustomFieldsSettings, Bundles>, filter: ((CustomFieldsSettings, Any?) -> Boolean)?): Any? =
        BundlesResource(property.get(parent), pluginResourcesMap)

}

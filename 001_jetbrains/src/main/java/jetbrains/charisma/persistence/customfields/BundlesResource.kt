/*
 * Read-only resource over the Bundles singleton that sends a sub-path to the plugin registered
 * under exactly that path. Any other path goes to the default lookup.
 */
package jetbrains.charisma.persistence.customfields

import jetbrains.gap.resource.components.impl.delegate.ReadOnlyEntityWithSubResources

open class BundlesResource(entity: Bundles,
                      val plugins: Map<String, BundlesResourcePlugin>) :
    ReadOnlyEntityWithSubResources<Bundles>(entity) {
    override fun getSubResource(path: String): Any {
        if (plugins.containsKey(path))
            return plugins[path]!!.doGetResource()
        return super.doGetSubResource(path)
    }
}

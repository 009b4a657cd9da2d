/*
 * An entity that exposes, for one parent entity, the values its extension provider collects, keyed
 * by extension name; getAll throws when parent is null.
 */
package jetbrains.charisma.plugin

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.gap.resource.Entity

abstract class PluggableResourceExtensionPoint<R : Entity, T>(@JsonIgnore val parent: R? = null, @JsonIgnore val linkName: String? = null) : Entity() {

    abstract val extensionProvider: ResourceExtensionProvider<R, T, out ResourceExtension<R, T>>

    override val id get() = "${parent?.id}-$linkName"

    open fun getAll(): Map<String, T> {
        return extensionProvider.lookup(parent!!)
    }
}

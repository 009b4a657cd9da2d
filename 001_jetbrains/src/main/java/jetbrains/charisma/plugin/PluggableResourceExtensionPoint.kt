package jetbrains.charisma.plugin

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.gap.resource.Entity

abstract class PluggableResourceExtensionPoint<R : Entity, T>(@JsonIgnore val parent: R? = null, @JsonIgnore val linkName: String? = null) : Entity() {

    abstract fun getExtensionProvider(): ResourceExtensionProvider<R, T, out ResourceExtension<R, T>>

    /**
     * A null parent or link name appears as the text "null" in the id.
     */
    override fun getId() = "${parent?.id}-$linkName"

    open fun getAll(): Map<String, T> {
        val extensionProvider = getExtensionProvider()
        // Throws when no parent was given.
        return extensionProvider.lookup(parent!!)
    }
}

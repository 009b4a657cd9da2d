/*
 * Gathers each extension's value for a resource under the extension's name and skips null results;
 * a repeated name keeps the later extension's value.
 */
package jetbrains.charisma.plugin

import jetbrains.gap.resource.Entity

abstract class ResourceExtensionProvider<R : Entity, T, W : ResourceExtension<in R, out T>> {
    abstract var extensions: Collection<W>

    fun lookup(resource: R): Map<String, T> {
        val result = hashMapOf<String, T>()

        extensions.forEach { consumer ->
            consumer.get(resource)?.let {
                result.put(consumer.name, it)
            }
        }

        return result
    }
}

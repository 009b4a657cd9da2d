package jetbrains.charisma.plugin

/**
 * A sub-resource plugged into the REST resource of entities of type T (see PluggableResource):
 * the resource of an element answers the request for path with what invoke gives for that
 * element.
 */
interface PluginResource<T> {
    /**
     * The path segment under the element's resource that this plugin serves.
     */
    val path: String

    /**
     * The sub-resource for the given element.
     */
    fun invoke(item: T): Any
}

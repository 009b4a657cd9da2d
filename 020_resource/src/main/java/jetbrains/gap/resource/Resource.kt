package jetbrains.gap.resource

/**
 * A REST resource of the entity API serving entities of type T. Every resource registered with the
 * application is told the whole set of registered resources once, before requests are served, so
 * that it can find the ones it works with.
 */
interface Resource<T : Entity?> {
    /**
     * Most resources need no other resource, so by default this does nothing.
     */
    fun init(resources: Array<Resource<out Entity>>) {}
}

package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ResourceFactory

/**
 * What a delegated property of an entity declares about itself: the name it is stored under (null
 * means the Kotlin property name), the factory of the sub-resource that serves it, and the filter
 * of values the caller may see (null means every value).
 */
abstract class MetaData<R : Entity, T>(val name: String?, val filter: ((R, Any?) -> Boolean)?) {
    abstract val factory: ResourceFactory<R, T>?
}

/**
 * Metadata of a value property; resource is its sub-resource factory.
 */
class PropertyMetaData<R : Entity, T>(name: String? = null,
                                       val resource: ResourceFactory<R, T>? = null,
                                       filter: ((R, Any?) -> Boolean)? = null) : MetaData<R, T>(name, filter) {
    override val factory: ResourceFactory<R, T>?
        get() = resource

    fun copy(name: String? = this.name,
             resource: ResourceFactory<R, T>? = this.resource,
             filter: ((R, Any?) -> Boolean)? = this.filter) = PropertyMetaData(name, resource, filter)
}

/**
 * Metadata of a link to other entities; resourceFactory is its sub-resource factory.
 */
class LinkMetaData<R : Entity, T>(name: String? = null,
                                   val resourceFactory: ResourceFactory<R, T>? = null,
                                   filter: ((R, Any?) -> Boolean)? = null) : MetaData<R, T>(name, filter) {
    override val factory: ResourceFactory<R, T>?
        get() = resourceFactory

    fun copy(name: String? = this.name,
             resourceFactory: ResourceFactory<R, T>? = this.resourceFactory,
             filter: ((R, Any?) -> Boolean)? = this.filter) = LinkMetaData(name, resourceFactory, filter)
}

/**
 * Metadata with no stored name, sub-resource or filter.
 */
fun <R : Entity, T> simple(): PropertyMetaData<R, T> = PropertyMetaData()

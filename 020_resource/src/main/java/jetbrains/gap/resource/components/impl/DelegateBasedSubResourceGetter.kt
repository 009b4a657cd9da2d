/*
 * Resolves a sub-resource path on an entity by matching it to a member property of that name and
 * the delegate found for it. doGetSubResource loads the entity with doGet, then tries a factory
 * from link or property metadata for mutable properties, or the delegate's own resource for
 * read-only ones. If neither yields anything, it searches the map from a @JsonAnyGetter method and
 * wraps an Entity value in SingleValueWithSubResources; otherwise it throws NotFoundException.
 */
package jetbrains.gap.resource.components.impl

import com.fasterxml.jackson.annotation.JsonAnyGetter

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

import javax.ws.rs.NotFoundException
import javax.ws.rs.Path
import javax.ws.rs.PathParam

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.components.SubResourceGetter
import jetbrains.gap.resource.components.impl.delegate.SingleValueWithSubResources
import jetbrains.gap.resource.metadata.LinkDelegate
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.ReadOnlyDelegate
import jetbrains.gap.resource.pojo.POJO
import jetbrains.gap.resource.pojo.POJOFactory

import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties

interface DelegateBasedSubResourceGetter<Type : Entity> : SubResourceGetter<Type> {
    companion object {
        /**
         * POJOs are looked up by sourceClazz through getDelegate, and other entities by runtime
         * class through getAndCheckDelegate. A missing delegate gives null; otherwise the result
         * of its get on the entity is returned.
         */
        fun <Type : Entity> getDelegate(entity: Type, path: String): Any? {
            val delegate = if (entity is POJO) {
                POJOFactory.getDelegate(entity.sourceClazz, path)
            } else {
                POJOFactory.getAndCheckDelegate(entity.javaClass, path)
            }
            delegate ?: return null

            return delegate.get(entity)
        }

        /**
         * Only methods declared directly on the entity's runtime class are searched, so an
         * inherited any-getter is not found.
         */
        fun <Type : Entity> getAnyGetter(entity: Type): Method? {
            return entity.javaClass.declaredMethods.find { it.parameterCount == 0 && it.getAnnotation(JsonAnyGetter::class.java) != null }
        }

        fun getNotFoundMessage(path: String): String {
            return "No subresource for path $path"
        }
    }

    override fun doGetSubResource(path: String): Any {
        val entity = doGet() ?: throw NotFoundException()
        val property = entity::class.memberProperties.find { it.name == path }

        val delegate = getDelegate(entity, path)
        // The empty branches end the when, so control falls through to the any-getter lookup.
        when {
            property == null -> {
            }
            delegate == null -> {
            }
            property is KMutableProperty1<*, *> -> {
                when (delegate) {
                    is LinkDelegate<*, *> -> delegate.meta as MetaData<Type, *>
                    is PropertyDelegate<*, *> -> delegate.meta as MetaData<Type, *>
                    else -> null
                }?.let { meta ->
                    with(meta.factory as? ResourceFactory<Type, Entity>) {
                        // A factory that is null or not a ResourceFactory, or a null sub-resource,
                        // falls through instead of returning.
                        this?.getSubResourceForEntity(entity, property as KMutableProperty1<Type, Entity>, meta as MetaData<Type, Entity>)
                    }?.let {
                        return it
                    }
                }
            }
            // Read-only properties use the delegate's resource together with its filter; a null
            // resource or result falls through.
            property is KProperty1<*, *> && delegate is ReadOnlyDelegate<*, *> -> {
                (delegate as ReadOnlyDelegate<Type, Entity>).resource?.getSubResourceForEntity(entity, property as KProperty1<Type, Entity>, delegate.filter)?.apply { return this }
            }
        }

        val anyGetter = getAnyGetter(entity)

        if (anyGetter != null) {
            try {
                (anyGetter(entity) as? Map<*, *>)?.get(path)?.let { value ->
                    if (value is Entity) {
                        return SingleValueWithSubResources(value)
                    }
                }
            } catch(e: InvocationTargetException) {
                // Rethrows the exception raised inside the any-getter, so callers see it instead
                // of the reflection wrapper.
                throw e.targetException
            }
        }

        // Reached when nothing matched, or when the any-getter map lacks the key or holds a value
        // that is not an Entity.
        throw NotFoundException(getNotFoundMessage(path))
    }

    /**
     * Restates the route on this interface and only forwards to SubResourceGetter's default.
     */
    @Path("{path}")
    override fun getSubResource(@PathParam("path") path: String): Any {
        return super.getSubResource(path)
    }
}

/*
 * Builds the JAX-RS subresource for a nullable child property of a resource entity. It returns an
 * anonymous ChildLink that also implements DelegateBasedSubResourceGetter, so further path
 * segments are resolved against the child entity itself.
 */
package jetbrains.charisma.main

import javax.ws.rs.Path
import javax.ws.rs.PathParam

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.link.ChildLink
import jetbrains.gap.resource.metadata.MetaData

import kotlin.reflect.KMutableProperty1

class ChildResourceFactory<Source : Entity, Target : Entity> : ResourceFactory<Source, Target?> {
    override fun getSubResourceForEntity(parent: Source, property: KMutableProperty1<Source, Target?>, meta: MetaData<Source, Target?>): Any {
        // The cast drops the nullability of the metadata's target type that ChildLink expects.
        return object : ChildLink<Source, Target>(parent, property, meta as MetaData<Source, Target>), DelegateBasedSubResourceGetter<Target> {
            /**
             * The child value is already the entity to delegate to, so no lookup happens.
             */
            override fun doFind(value: Target): Target? {
                return value
            }

            /**
             * The next path segment is forwarded explicitly to the DelegateBasedSubResourceGetter
             * implementation of getSubResource.
             */
            @Path("{path}")
            override fun getSubResource(@PathParam("path") path: String): Any {
                return super<DelegateBasedSubResourceGetter>.getSubResource(path)
            }
        }
    }
}

/*
 * Serves a parent entity's collection property as a queryable sequence resource. getAll reads the
 * collection from the parent, and applySecurity drops elements that the metadata filter rejects.
 * The remaining overrides forward to SequenceGetter's defaults while restating their JAX-RS
 * annotations here.
 */
package jetbrains.gap.resource.components.impl

import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.MediaType.APPLICATION_JSON

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.SequenceGetter
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.gap.resource.toSequenceIfNeeded

import kotlin.reflect.KClass
import kotlin.reflect.KProperty1
import kotlin.reflect.jvm.javaType

interface FilteredSequenceGetter<ParentType : Entity, Type : Entity> : SequenceGetter<Type> {
    val parent: ParentType

    val property: KProperty1<ParentType, Collection<Type>>

    val meta: MetaData<ParentType, Collection<Type>>

    /**
     * For a property typed List<Item>, returnType unwraps the collection and yields Item.
     */
    val baseType: KClass<out Type>
        get() = returnType<Type>(property.returnType.javaType)

    override fun getAll(): Sequence<Type> {
        return property.get(parent).toSequenceIfNeeded()
    }

    override fun applySecurity(values: Sequence<Type>): Sequence<Type> {
        // The filter takes the whole collection type, so each element is tested alone as a
        // one-element list; with no filter, values pass through unchanged.
        return meta.filter?.let { filter -> values.filter { filter(parent, listOf(it)) } } ?: values
    }

    @Path("{id}")
    override fun getElementById(@PathParam("id") id: String): Any {
        return super.getElementById(id)
    }

    override fun assertAccess() {
        return super.assertAccess()
    }

    override fun elementNotFound(id: String): WebApplicationException {
        return super.elementNotFound(id)
    }

    override fun filterAll(query: String?): Sequence<Type> {
        return super.filterAll(query)
    }

    override val defaultTopValue: Int
        get() = super.defaultTopValue

    /**
     * query, $skip and $top are read from the URL query string; any that are omitted arrive as
     * null.
     */
    @GET
    @Produces(APPLICATION_JSON)
    override fun get(@QueryParam("query") query: String?, @QueryParam("\$skip") skip: Int?, @QueryParam("\$top") top: Int?): List<Entity> {
        return super.get(query, skip, top)
    }
}

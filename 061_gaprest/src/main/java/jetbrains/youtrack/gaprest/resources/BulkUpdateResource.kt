/*
 * Applies a batch of edits to the entities they address and returns each edit's result under the
 * key it was sent with. init must run first. It indexes every resource not annotated
 * BulkUpdateIgnore: singletons by the qualified name of their base type, and sequences by each
 * type name in their type mapping. getIssues rejects any entity carrying a query, limit or filter.
 * getResource then picks the editor by the entity's $type and id, and the entity is posted to it.
 */
package jetbrains.youtrack.gaprest.resources

import javax.ws.rs.BadRequestException
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.gap.resource.components.EditComponent
import jetbrains.youtrack.gaprest.RestInternal
import jetbrains.youtrack.gaprest.YouTrackSingletonResource
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.gaprest.exception.require

@Path("bulkUpdate")
@RestInternal
@Produces(MediaType.APPLICATION_JSON)
class BulkUpdateResource : Resource<DatabaseEntity> {
    /**
     * Both maps are assigned only by init, so reading them before init throws
     * UninitializedPropertyAccessException.
     */
    lateinit var singletons: Map<String, YouTrackSingletonResource<*>>
    lateinit var sequences: Map<String, XodusRootEntitySequenceResource>

    override fun init(resources: Array<Resource<out Entity>>) {
        val recon = hashMapOf<String, YouTrackSingletonResource<*>>()
        val reconSeqr = hashMapOf<String, XodusRootEntitySequenceResource>()

        resources.filter { it.javaClass.getAnnotation(BulkUpdateIgnore::class.java) == null }.forEach {
            if (it is YouTrackSingletonResource<*>) {
                recon[it.baseType.qualifiedName!!] = it
            }
            if (it is XodusRootEntitySequenceResource) {
                // A sequence resource serving several types is registered under each of them. A
                // later resource with the same type name overwrites an earlier one.
                it.typeMapping.allTypes.forEach { type ->
                    reconSeqr[type.name] = it
                }
            }
        }

        singletons = recon
        sequences = reconSeqr
    }

    @POST
    fun getIssues(entities: Map<String, DatabaseEntity>): Map<String, Entity> {
        val result = hashMapOf<String, Entity>()
        entities.forEach {
            it.value.apply {
                // The entity, converted to DatabaseEntity, must give a blank string from
                // applyQuery(null). Any non-blank query ends the request with BadRequestException.
                require(this) { entity ->
                    val query = convertEntity<DatabaseEntity>(entity)!!.applyQuery(null)
                    if (!query.isBlank())
                        throw BadRequestException("Only changes are allowed for bulk update, remove query from entities")
                }
                require(this) { entity ->
                    val lf = convertEntity<DatabaseEntity>(entity)!!.limitAndFilter
                    lf.limit.ifDefined {
                        throw BadRequestException("Only changes are allowed for bulk update, remove limit from entities")
                    }
                    lf.filter.ifDefined {
                        throw BadRequestException("Only changes are allowed for bulk update, remove filter from entities")
                    }
                }
                // Results keep the input keys. An exception for any entity ends the whole call,
                // and no results are returned for entities already posted.
                result[it.key] = (getResource(`$type`, id) as EditComponent<Entity>).post(this)
            }
        }
        return result
    }

    /**
     * Sequences are checked before singletons, so a type present in both maps resolves to its
     * sequence element. A null or non-editable element gives BadRequestException, and a type found
     * in neither map gives NotFoundException. Singletons ignore id.
     */
    private fun getResource(type: String, id: String): EditComponent<*> {
        val resource = sequences[type]
        if (resource != null) {
            return resource.getElementById(id) as? EditComponent<*>
                    ?: throw BadRequestException("Non-editable resource for $type")
        }
        val resource1 = singletons[type]
        if (resource1 != null) {
            return resource1 as EditComponent<*>
        } else throw NotFoundException("No resource found for type $type")
    }
}

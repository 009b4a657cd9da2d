package jetbrains.jetpass.hub2hub.conflicts.resolution

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import java.io.IOException
import java.io.InputStream
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.query.metadata.AssociationEndMetaData
import jetbrains.exodus.query.metadata.SimplePropertyMetaDataImpl
import jetbrains.jetpass.hub2hub.Property
import jetbrains.jetpass.hub2hub.ResolutionType
import jetbrains.jetpass.hub2hub.conflicts.ResolutionProvider
import jetbrains.jetpass.hub2hub.executors.ExecutorsContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.wrapper

/**
 * Conflict resolution that creates new local entity and copies properties and blobs to this entity.
 * Links are copied in according with [CopyLinksConflictResolution] logic.
 *
 * @param executors used [local][ExecutorsContainer.local] and
 * [remote][ExecutorsContainer.remote] executors
 * @param isDefault is this resolution is default in case of conflict
 */
abstract class CopyPropertiesConflictResolution(
    executors: ExecutorsContainer,
    type: ResolutionType,
    isDefault: Boolean,
    propertyOverrides: Iterable<Property>? = null
) : CopyLinksConflictResolution(executors, type, isDefault, propertyOverrides) {

    /**
     * The resolution is stored in the provider before links are copied, so a link leading back to
     * remote can be resolved through the provider to this entity.
     */
    override fun resolve(resolutionProvider: ResolutionProvider, remote: Entity): XdEntity {
        val newLocal = executors.local { resolveLocal(remote) }
        // copy all simple properties
        executors.local { copyProperties(newLocal, remote) }
        // copy all blobs
        executors.local { copyBlobs(newLocal, remote) }
        // create a wrapper for the resolved entity
        val resolved = executors.local { newLocal.transientEntity }.wrapper
        // store resolution info
        resolutionProvider.resolve(remote.id, resolved)
        // copy links to other entities
        executors.local { copyLinks(resolutionProvider, newLocal, remote) }

        return resolved
    }

    /**
     * Resolves new local entity for given [remote].
     *
     * @param remote the entity that initially caused the conflict
     *
     * @return new local entity
     */
    abstract fun resolveLocal(remote: Entity): Entity

    /**
     * Local links are ignored: the result holds one provider-resolved entity per remote link, in
     * remote order.
     */
    override fun resolveLinked(resolutionProvider: ResolutionProvider,
                               localLinks: EntityIterable,
                               remoteLinks: EntityIterable,
                               metaData: AssociationEndMetaData): Iterable<Entity> {
        // In the case of "CreateResolution" we don't care about localLinks
        // as we have to copy entire set of links
        return remoteLinks.map {

            logger.debug { "Resolving link ${metaData.name} to ${it.type}" }
            // resolve a link itself
            resolutionProvider.resolve(it).entity
        }
    }

    private fun copyProperties(local: Entity, remote: Entity) {
        val propertiesMetaData = remote.entityMetadata.propertiesMetaData
        // The two parent-child names are read along with every simple property from the remote
        // metadata.
        val propertyNames = propertiesMetaData.filterIsInstance<SimplePropertyMetaDataImpl>().map { it.name } + PARENT_CHILD_PROPERTIES
        // Insertion order is kept, so values are set in metadata order with the parent-child names
        // last.
        val customPropertyValues = LinkedHashMap<String, Comparable<*>>(propertyNames.size, 0.75f, false)
        // Values are read in the remote executor and written locally only after it returns. Null
        // values are skipped, so those properties stay unset on the new entity.
        executors.remote.execute {
            propertyNames.forEach { property ->
                getProperty(remote, property)?.let {
                    logger.debug { "Copy property: $property:$it" }
                    customPropertyValues[property] = it
                }
            }
        }

        customPropertyValues.forEach { (name, value) ->
            local.setProperty(name, value)
        }
    }

    protected open fun getProperty(remote: Entity, property: String): Comparable<*>? {
        // A non-null value that is not Comparable makes this cast throw ClassCastException.
        return PrimitiveAssociationSemantics.get(remote, property, null) as Comparable<*>?
    }

    private fun copyBlobs(local: Entity, remote: Entity) {
        val blobNames = executors.remote.execute {
            remote.blobNames
        }
        val blobValues = LinkedHashMap<String, InputStream>(blobNames.size, 0.75f, false)
        executors.remote.execute {
            blobNames.forEach { blobName ->
                getBlob(remote, blobName)?.let {
                    logger.debug { "Copy blob: $blobName" }
                    blobValues[blobName] = it
                }
            }
        }
        // Each stream is closed right after setBlob. A failed close is only logged, so the
        // remaining blobs are still copied.
        blobValues.forEach { (name, value) ->
            local.setBlob(name, value)
            try {
                value.close()
            } catch (ex: IOException) {
                if (logger.isErrorEnabled) {
                    logger.error("Failed to close stream", ex)
                }
            }
        }
    }

    protected open fun getBlob(remote: Entity, blobName: String): InputStream? {
        return PrimitiveAssociationSemantics.getBlob(remote, blobName)
    }

    companion object {
        private val PARENT_CHILD_PROPERTIES = listOf("__CHILD_TO_PARENT_LINK_NAME__", "__PARENT_TO_CHILD_LINK_NAME__")
    }
}

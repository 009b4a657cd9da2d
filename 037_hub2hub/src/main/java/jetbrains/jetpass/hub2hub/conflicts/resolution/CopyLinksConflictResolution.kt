package jetbrains.jetpass.hub2hub.conflicts.resolution

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.PersistentEntity
import jetbrains.exodus.query.metadata.AssociationEndCardinality
import jetbrains.exodus.query.metadata.AssociationEndMetaData
import jetbrains.exodus.query.metadata.AssociationType
import jetbrains.exodus.query.metadata.EntityMetaData
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.hub2hub.Property
import jetbrains.jetpass.hub2hub.ResolutionType
import jetbrains.jetpass.hub2hub.conflicts.ResolutionProvider
import jetbrains.jetpass.hub2hub.executors.ExecutorsContainer

/**
 * Resolutions which transfer the remote entity's links to the local entity.
 *
 * @param executors the executors container
 * @param type Type of resolution
 * @param isDefault Whether this conflict resolution is default or not
 * @param propertyOverrides List of properties to override
 */
abstract class CopyLinksConflictResolution(val executors: ExecutorsContainer,
                                          type: ResolutionType,
                                          isDefault: Boolean,
                                          propertyOverrides: Iterable<Property>? = null
) : AbstractConflictResolution(type, isDefault, propertyOverrides) {

    /**
     * Subclasses can override this to choose linked entities. The default maps each remote link
     * through the provider in iteration order and ignores localLinks.
     */
    protected open fun resolveLinked(resolutionProvider: ResolutionProvider, localLinks: EntityIterable, remoteLinks: EntityIterable,
                                     metaData: AssociationEndMetaData): Iterable<Entity> {
        return remoteLinks.map { item ->
            logger.debug { "Resolving $item with $resolutionProvider: association metaData's ${metaData.name} is of type ${metaData.associationMetaData.type}" }
            resolutionProvider.resolve(item).entity
        }
    }

    protected fun copyLinks(resolutionProvider: ResolutionProvider, local: Entity, remote: Entity) {
        // Copy all the remote entity's links to the local one
        val allLinksMetaData = getEntityMetadata(remote).associationEndsMetaData
        // All remote links are resolved inside the remote executor before the local entity is
        // changed, so a failing resolve leaves the local entity untouched.
        val key2values = allLinksMetaData.map { linkMetaData ->
            val localLinks = local.getLinks(linkMetaData.name)
            linkMetaData to executors.remote.execute { resolveLinked(resolutionProvider, localLinks, remote.getLinks(linkMetaData.name), linkMetaData) }
        }.toMap()
        val skippedIds = resolutionProvider.skippedLocals
        key2values.forEach { (linkMetaData, values) ->
            values.forEach { linkedEntity ->
                val persistentEntity = when (linkedEntity) {
                    is PersistentEntity -> linkedEntity
                    is TransientEntity -> linkedEntity.persistentEntity
                    else -> throw IllegalStateException("Unknown Entity subtype: ${linkedEntity.javaClass}")
                }
                // Linked entities outside the provider's skipped locals only get the forward link.
                // The opposite end is not touched here.
                if (!skippedIds.contains(persistentEntity.id)) {
                    //This is a much simpler case: we do not care about the opposite end and just add a link to linked
                    local.addLink(linkMetaData.name, persistentEntity)
                } else {
                    when (linkMetaData.associationMetaData.type) {
                        AssociationType.Directed -> {
                            //just add the link as it is
                            local.addLink(linkMetaData.name, persistentEntity)
                        }
                        // For a skipped entity on an undirected association, a non-required end
                        // gets no link at all, not even the forward one.
                        AssociationType.Undirected -> {
                            //bi-directional links: only required ends are relinked here,
                            //non-required ends are left as they are

                            if (isRequired(linkMetaData)) {
                                logger.debug { "Adding link ${linkMetaData.name} to $local to existing linked ${persistentEntity.toString()}" }
                                //this is required end and we link the local entity to the existing linked one
                                local.addLink(linkMetaData.name, persistentEntity)

                                // The opposite end is looked up from the same association, so its
                                // name refers to a link on the linked entity's type.
                                val oppositeMetaData = linkMetaData.associationMetaData.getOppositeEnd(linkMetaData)
                                // Cardinality _1 counts as both required and scalar, so a required
                                // one-to-one opposite end takes the scalar branch.
                                if (isScalar(oppositeMetaData)) {
                                    logger.debug { "Adding opposite link ${oppositeMetaData.name} to the linked entity ${persistentEntity.toString()} pointing to $local" }
                                    //the opposite end is scalar: set it if it is empty, otherwise leave it unchanged
                                    val link = persistentEntity.getLink(oppositeMetaData.name)
                                    // A scalar opposite end is filled only when empty. If it
                                    // already holds local, nothing changes. If it holds another
                                    // entity, that value is kept and a warning with a stack trace
                                    // is logged.
                                    if (link == null) {
                                        persistentEntity.setLink(oppositeMetaData.name, local)
                                    } else if (link != local) {
                                        //the opposite end is left unchanged
                                        logger.warn(Exception()) { "Property ${linkMetaData.name} in $local has a required link: ${persistentEntity.toString()}, opposite end ${oppositeMetaData.name} contains " +
                                                "$link which differs from the local entity and will not be changed to point to the updated one" }

                                    }
                                } else {
                                    //a multiple-valued property! Just add the link
                                    val oppositeValuesList = persistentEntity.getLinks(oppositeMetaData.name)
                                    // This check keeps a multi-valued opposite end from getting
                                    // local added twice.
                                    if (!oppositeValuesList.contains(local)) {
                                        logger.debug { "Adding opposite link ${oppositeMetaData.name} to the linked entity ${persistentEntity.toString()} pointing to $local" }
                                        persistentEntity.addLink(oppositeMetaData.name, local)
                                    }
                                }
                            }
                        }
                        AssociationType.Aggregation -> {
                            //aggregation end: just add the link
                            local.addLink(linkMetaData.name, persistentEntity)
                        }
                        else -> throw IllegalArgumentException("Unknown association type ${linkMetaData.associationMetaData.type} of the link metadata ${local.toString()} [${linkMetaData.name}]")
                    }
                }
            }
        }
    }

    /**
     * Throws if the store has no model metadata or if the entity's type is not registered in it.
     */
    protected fun getEntityMetadata(entity: Entity): EntityMetaData {
        val modelMetaData = SpringStoreContainer.store.modelMetaData
        return modelMetaData?.getEntityMetaData(entity.type)
                ?: throw IllegalStateException("Entity metadata is not found in the model's metadata")
    }

    /**
     * Required means cardinality _1 or _1_n. Ends with _0_1 or _0_n count as optional.
     */
    private fun isRequired(metaData: AssociationEndMetaData) =
            metaData.cardinality == AssociationEndCardinality._1 || metaData.cardinality == AssociationEndCardinality._1_n

    private fun isScalar(metaData: AssociationEndMetaData) = metaData.cardinality == AssociationEndCardinality._0_1 || metaData.cardinality == AssociationEndCardinality._1
}

package jetbrains.jetpass.hub2hub.conflicts.resolution

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.PersistentEntityStore
import jetbrains.exodus.query.metadata.EntityMetaData
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

/** The Xodus store of the entity store the current thread works on (see the job executors). */
internal val persistentEntityStore: PersistentEntityStore
    get() = DnqUtils.getTransientStore().persistentStore

/** The model metadata of the entity's type; IllegalStateException if the model does not know it. */
internal val Entity.entityMetadata: EntityMetaData
    get() = DnqUtils.getModelMetaData()?.getEntityMetaData(type)
            ?: throw IllegalStateException("Entity metadata of $type is not found in the model's metadata")

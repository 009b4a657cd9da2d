package jetbrains.youtrack.gaprest.util

import jetbrains.gap.resource.pojo.sourceClazz
import jetbrains.youtrack.gaprest.db.MpsDatabaseEntity

/**
 * A database entity of which the application has one (settings and the like), served by a singleton
 * resource. As for SingletonEntity, its id is its class name, unique among singleton entities.
 */
abstract class SingletonDatabaseEntity : MpsDatabaseEntity() {
    override val id: String
        get() = sourceClazz().name
}

/*
 * Persistent base for issue folders, with a required validated name and a count and optional blob
 * used for custom ordering. Project lookup and per-user pinning are handled by the legacy
 * IssueFolderImpl type through mpsType, always passing this folder's entity.
 */
package jetbrains.youtrack.persistent

import java.io.InputStream

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.core.persistent.IssueFolderImpl
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdBlobProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.simple.containsNone
import kotlinx.dnq.simple.PropertyConstraintBuilder
import jetbrains.charisma.persistent.Constraints

abstract class XdIssueFolder(entity: Entity) : XdEntity(entity) {
    /**
     * Required, so it cannot be null; the validator defined below also rejects any forbidden path
     * character.
     */
    var name: String by xdRequiredStringProp { nameValidator() }

    var numberOfOrdered: Int by xdIntProp()
    var customOrder: InputStream? by xdBlobProp()

    companion object : XdLegacyEntityType<IssueFolderImpl, XdIssueFolder>()

    /**
     * A custom getter, so the legacy query is built again and wrapped on every read, never cached.
     */
    val queryProjects: XdQuery<XdProject>
        get() = mpsType.getQueryProjects(entity).asQuery(XdProject)

    /**
     * Pinning is per user: both calls pass that user's entity along with this folder.
     */
    fun isPinned(user: XdUser) = mpsType.isNotUnpinned(user.entity, entity)
    fun setPinned(user: XdUser, value: Boolean) = mpsType.setPinned(user.entity, value, entity)
}

/**
 * A folder name is a path component of the folder's page URL: it may hold none of the forbidden path characters.
 */
private fun <R : XdEntity, T : String?> PropertyConstraintBuilder<R, T>.nameValidator() = containsNone(Constraints.FORBIDDEN_PATH_CHARS)

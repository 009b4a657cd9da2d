/*
 * Stores the link between one user entity and a string id as a persistent dnq entity wrapped
 * around a raw Exodus entity.
 */
package jetbrains.youtrack.jira.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.jira.oldImport.JiraUserDataImpl
import jetbrains.youtrack.persistent.XdUser

import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdStringProp

class XdJiraUserData(entity : Entity): XdEntity(entity) {
    /**
     * Declared with xdLink1, so exactly one user is required per record.
     */
    var user: XdUser by xdLink1(XdUser)
    /**
     * Nullable string; nothing here checks it for uniqueness.
     */
    var jiraId by xdStringProp()

    companion object : XdLegacyEntityType<JiraUserDataImpl, XdJiraUserData>()
}

package jetbrains.youtrack.jira.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.jira.oldImport.JiraIntegrationSettingsImpl
import kotlinx.dnq.XdEntity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdStringProp

/**
 * The connection settings of the import from the other issue tracker.
 */
class XdJiraIntegrationSettings(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<JiraIntegrationSettingsImpl, XdJiraIntegrationSettings>()

    var jiraUrl by xdStringProp()
    var jiraLogin by xdStringProp()
    var jiraPassword by xdStringProp()
    var sslKey by xdLink0_1(XdStorageEntry, onTargetDelete = OnDeletePolicy.CLEAR)

    /**
     * Url, login and password are all given (what a connection test needs).
     */
    val configured: Boolean
        get() = !jiraUrl.isNullOrEmpty() && !jiraLogin.isNullOrEmpty() && !jiraPassword.isNullOrEmpty()
}

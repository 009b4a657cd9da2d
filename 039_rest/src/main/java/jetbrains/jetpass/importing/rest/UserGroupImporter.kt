/*
 * Imports user groups: each incoming group is matched against stored groups by id, then by name.
 * It becomes an update when a match exists and a create otherwise. Updates to the root group drop
 * its auto-join, parent, users and project fields. A changed auto-join flag on an existing group
 * is also dropped, with a warning naming the group and its URL.
 */
package jetbrains.jetpass.importing.rest

import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.authority.JetPassUserGroupDAO
import jetbrains.jetpass.oauth2.rest.security.SecurityContext
import jetbrains.jetpass.rest.dto.UserGroupJSON
import jetbrains.jetpass.service.api.UrlDAO
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.mps.webr.runtime.builderContext.BuilderThreadContext

internal val daoContainer : JetPassDAOContainer by bean("daoContainer", false)

class UserGroupImporter internal constructor(
    securityContext: SecurityContext
) : ItemImporter<UserGroup, UserGroupJSON, XdBaseUserGroup, JetPassUserGroupDAO, UserGroupImporter.Context>(
    securityContext,
    daoContainer.jetPassUserGroupDAO
    ) {
    val urlDAO: UrlDAO by bean(null, false)

    class Context : ItemImporter.Context

    override fun importOne(json: UserGroupJSON, context: Context): ImportCommand<UserGroup, XdBaseUserGroup> {
        // Falls back to a name lookup when the id is missing or matches no group.
        val group = json.id
                ?.let { dao[it] }
                ?: json.name?.let { dao.getFirstByName(it) }
        // Replaces the incoming id with the matched group's id, or null when nothing matched.
        json.id = group?.id

        return when {
            group != null -> {
                val rootUserGroup = daoContainer.userGroupDAO.rootUserGroup
                if (rootUserGroup != null && group.id == rootUserGroup.id) {
                    json.autoJoin = null
                    json.parent = null
                    json.users = null
                    json.project = null
                }

                // Null counts as false on both sides: incoming null against stored true differs
                // and triggers the warning, while null against null or false does not.
                val autoJoinFlagBreaks = (json.autoJoin ?: false) != (group.autoJoin ?: false)
                val warning = if (autoJoinFlagBreaks) {
                    json.autoJoin = null
                    warn("Don't import auto-join flag for existing Ring group [${getGlobalGroupUrl(group)} ${group.name}]")
                } else null
                ImportUpdateCommand(json, warning)
            }
            else -> ImportCreateCommand(json)
        }
    }

    override fun initContext(): Context {
        return Context()
    }

    private fun getGlobalGroupUrl(group: UserGroup): String {
        // The builder thread context is set up before the URL lookup and is closed in finally,
        // even if the lookup throws.
        BuilderThreadContext.initNonLocalBuilderThreadContext()
        try {
            return urlDAO.getUserGroupUrl(group)
        } finally {
            BuilderThreadContext.close()
        }
    }
}

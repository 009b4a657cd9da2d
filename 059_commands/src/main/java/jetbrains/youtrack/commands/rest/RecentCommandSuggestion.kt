/*
 * Turns a CachedRecentCommand into a suggestion that also carries its comment and visibility.
 * Visibility is unlimited when the command names no users and no groups; otherwise it lists the
 * wrapped groups and users.
 */
package jetbrains.youtrack.commands.rest

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.main.isEmpty
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.security.UserGroup
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.api.rest.Suggestion
import jetbrains.youtrack.commands.impl.CachedRecentCommand
import jetbrains.youtrack.gaprest.db.XodusDatabase

open class RecentCommandSuggestion(

        @JsonIgnore val recent: CachedRecentCommand? = null

) : Suggestion(recent) {

    open val comment by readOnlyDelegate { recent?.comment }

    open val visibility: CommandVisibility by readOnlyDelegate {
        // Reading visibility without a recent command throws a NullPointerException; null user or
        // group lists count as empty.
        val command = recent!!
        val visibleUsers: Iterable<Entity> = command.visibleUsers ?: emptyList()
        val visibleGroups: Iterable<Entity> = command.visibleGroups ?: emptyList()

        // Example: no users and one group gives CommandLimitedVisibility with that group and an
        // empty user list.
        if (visibleUsers.isEmpty() && visibleGroups.isEmpty()) {
            CommandUnlimitedVisibility()
        } else {
            val userGroups = visibleGroups.map { XodusDatabase.wrap(UserGroup::class.java, it) }
            val users = visibleUsers.map { XodusDatabase.wrap(User::class.java, it) }
            CommandLimitedVisibility(userGroups, users)
        }
    }
}

package jetbrains.youtrack.commands.impl

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.persistent.XdUserProfile
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdNullableLongProp
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdStringProp

/**
 * A command the user executed, kept in the user's profile (see RecentCommandImpl, which writes
 * it, and RecentCommandsCache, which reads it): the trimmed text, the comment that went with it,
 * who the comment was visible to and when the command last ran.
 */
class XdRecentCommand(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdRecentCommand>("RecentCommand", LegacyStoreContainer)

    // stored as "userProfile", the link RecentCommandImpl sets
    val user: XdUserProfile by xdParent(XdUserProfile::recentCommands, "userProfile")
    var command by xdStringProp()
    var comment by xdBlobStringProp()
    val permittedGroup by xdLink0_N(XdUserGroup)
    val permittedUser by xdLink0_N(XdUser)
    var recentExecution by xdNullableLongProp()
}

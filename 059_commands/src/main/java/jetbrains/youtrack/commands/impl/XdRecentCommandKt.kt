/*
 * Gives each user profile its child recent commands, linked back through XdRecentCommand::user.
 */
package jetbrains.youtrack.commands.impl

import jetbrains.youtrack.persistent.XdUserProfile

import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.xdChildren0_N

val XdUserProfile.recentCommands: XdMutableQuery<XdRecentCommand>
        by xdChildren0_N(XdRecentCommand::user)

package jetbrains.charisma.teamcity.scheduling

import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.scheduling.LocalCronScheduling
import jetbrains.charisma.teamcity.persistence.XdTeamcityServer
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Service

/**
 * Reads the new builds of every enabled build server every five minutes.
 */
@Service
@LocalScoped
class TeamcityWatchNewBuildsScheduling : LocalCronScheduling() {

    override val cron = "0 0/5 * * * ?"

    override fun execute() {
        // read in full first: processing a server flushes the session, which ends a query still being read
        XdTeamcityServer.all().toList().filter { it.isEnabled }.forEach { it.process() }
    }
}

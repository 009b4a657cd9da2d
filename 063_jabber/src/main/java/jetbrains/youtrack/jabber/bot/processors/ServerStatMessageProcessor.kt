/*
 * Replies to the "/stat" chat command with JVM memory figures, the online user count, the text
 * index size and the number of pending asynchronous jobs. Only users holding ADMIN_READ_APP get
 * the figures; everyone else receives a localized refusal. getPossibleMessagesInLocale returns the
 * same single command for every locale.
 */
package jetbrains.youtrack.jabber.bot.processors

import java.util.Locale

import jetbrains.charisma.maintenance.MaintenanceUtil
import jetbrains.charisma.maintenance.telemetry.sessionManager
import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.persistent.security
import jetbrains.charisma.persistent.textIndexManager
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription
import jetbrains.youtrack.api.statistics.statisticsService
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.persistentEntityStore
import jetbrains.youtrack.jabber.bot.JabberMessageListener

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
class ServerStatMessageProcessor : HardcodedMessageProcessor(), IMessageProcessor {

    var feature = StatisticsFeatureDescription("jabber", "statRequest");

    override fun getOrdinal(): Int {
        return 2;
    }

    @Autowired
    lateinit var messageListener: JabberMessageListener

    override fun getPossibleMessagesInLocale(locale: Locale): Set<String> {
        return setOf("/stat")
    }

    override fun internalProcess(message: String) {
        // The permission check comes before the statistics counter, so refused requests are not
        // counted as uses of the feature.
        if (!security.hasPermission(currentUser.get(), Permission.ADMIN_READ_APP)) {
            messageListener.sendMessageToUser(localizer.localizedMsg("ServerStatMessageProcessor.You_don_t_have_permissions_to_view_server_statistics"))
            return;
        }
        statisticsService.incForUser(feature);
        // Available is the JVM maximum heap, allocated is the current total heap, and used is
        // total minus free; with a 512 MB total and 200 MB free, used shows 312 MB. All lines go
        // out as a single message separated by "<br/>".
        messageListener.sendMessageToUser(localizer.localizedMsg("ServerStatMessageProcessor.Available_memory") + MaintenanceUtil.formatMemorySize(Runtime.getRuntime().maxMemory()) +
                "<br/>" + localizer.localizedMsg("ServerStatMessageProcessor.<br/>Allocated_memory") + MaintenanceUtil.formatMemorySize(Runtime.getRuntime().totalMemory()) +
                "<br/>" + localizer.localizedMsg("ServerStatMessageProcessor.<br/>Used_memory") + MaintenanceUtil.formatMemorySize(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) +
                "<br/>" + localizer.localizedMsg("ServerStatMessageProcessor.<br/>Online_users") + sessionManager.usersCount +
                "<br/>" + localizer.localizedMsg("ServerStatMessageProcessor.<br/>Text_index_size") + MaintenanceUtil.formatDiskSpace(textIndexManager.storeSize) +
                "<br/>" + localizer.localizedMsg("ServerStatMessageProcessor.<br/>Pending_asynchronous_jobs") + persistentEntityStore.asyncProcessor.pendingJobs())
    }
}

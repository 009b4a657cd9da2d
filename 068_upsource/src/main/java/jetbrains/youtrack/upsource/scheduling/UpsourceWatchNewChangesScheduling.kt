package jetbrains.youtrack.upsource.scheduling

import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.scheduling.LocalCronScheduling
import jetbrains.exodus.database.transactional
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.upsource.persistence.XdUpsourceServer
import jetbrains.youtrack.upsource.persistence.XdUpsourceTriggerSettings
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Service

@Service
@LocalScoped
class UpsourceWatchNewChangesScheduling() : LocalCronScheduling() {


  override val cron: String get() {
    // Uses the same cron expression as the discovery job.
    return DnqUtils.getTransientStore().transactional {
      XdUpsourceTriggerSettings.get().cronExpression
    } as String
  }

  override fun execute() {
    // Disabled servers are skipped; each enabled server is processed in turn.
    // read in full first: processing a server flushes the session, which ends a query still being read
    XdUpsourceServer.all().toList().filter { it.isEnabled }.forEach { it.process() }
  }
}

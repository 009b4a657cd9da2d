/*
 * Periodically triggers discovery of Upsource services on the local node, using a cron expression
 * read from the stored Upsource trigger settings.
 */
package jetbrains.youtrack.upsource.scheduling

import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.scheduling.LocalCronScheduling
import jetbrains.exodus.database.transactional
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.upsource.changes.UpsourceServerImpl
import jetbrains.youtrack.upsource.persistence.XdUpsourceTriggerSettings
import org.springframework.stereotype.Service

@Service
@LocalScoped
class UpsourceDiscoverServicesScheduling() : LocalCronScheduling() {


  override val cron: String get() {
    // The expression is read inside a transaction each time cron is accessed.
    return DnqUtils.getTransientStore().transactional {
      XdUpsourceTriggerSettings.get().cronExpression
    } as String
  }

  override fun execute() {
    // Discovery is skipped while the global disable flag is set.
    if (!UpsourceServerImpl.DISABLE_UPSOURCE_INTEGRATION) {
      UpsourceServerImpl.discover()
    }
  }
}

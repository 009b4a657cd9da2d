/*
 * Refreshes the banner header content once a minute through the local cron scheduler, but only on
 * instances that are not hosted.
 */
package jetbrains.charisma.banner

import jetbrains.charisma.main.ConfigurationUtil
import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.scheduling.LocalCronScheduling

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
@LocalScoped
class UpdateBannerScheduling : LocalCronScheduling() {

  @Autowired
  private lateinit var bannerHeader: BannerHeader

  /**
   * Quartz-style expression that fires at second zero of every minute.
   */
  override val cron: String = "0 * * * * ?"

  override fun shouldSchedule(): Boolean = !ConfigurationUtil.isYoutrackHosted()

  override fun execute() {
    bannerHeader.updateContent()
  }
}

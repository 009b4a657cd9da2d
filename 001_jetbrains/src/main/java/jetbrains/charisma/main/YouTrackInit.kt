/*
 * Brings the application from Spring startup to a running state in one fixed sequence, recording
 * each stage in applicationStateHolder so that isInitFinished turns true only once RUNNING is
 * reached. init suspends text indexing and initializes localization and users. It then refuses
 * databases that are too old or were stamped by a newer build, and drops unique property indexes
 * while refactorings run, rebuilding them afterwards. Security, prefix trees, hub integration,
 * lifecycle listeners and Quartz start before indexing resumes. ServletContext attributes mark
 * that startup has begun and that it has finished.
 */
package jetbrains.charisma.main

import com.jetbrains.teamsys.dnq.database.TransientStoreUtil
import javax.servlet.ServletContext
import jetbrains.charisma.refactoring.Refactoring
import jetbrains.teamsys.dnq.runtime.queries.TextIndexOperations
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.config.applicationStateHolder
import jetbrains.youtrack.config.centralManager
import jetbrains.youtrack.config.persistentDataEnvironment
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.refactoring.pluggedRefactoringContainer
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.charisma.persistent.databaseBackupConfig
import jetbrains.charisma.persistent.security
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.charisma.persistence.user.userPermissionsCacheInvalidateListener
import jetbrains.charisma.keyword.prefixTrees
import jetbrains.charisma.plugin.appLifecycleListeners
import jetbrains.charisma.scheduling.quartzScheduler
import jetbrains.charisma.installation.localizationService
import jetbrains.charisma.service.userService
import jetbrains.charisma.maintenance.textindex.textIndexSettings
import jetbrains.charisma.maintenance.featureFlags.featureFlagProvider
import mu.KLogging
import org.quartz.SchedulerException
import webr.framework.controller.BaseApplication

object YouTrackInit : KLogging() {

  /**
   * Oldest stored build checkMigrationIsPossible accepts: a touchedByBuild of 20000 is refused,
   * while 0 skips this check.
   */
  private const val minBuildNumberToUpgrade = 30791

  private const val youTrackInitStarted = "jetbrains.youtrack.initialization.started"
  private const val youTrackInitFinished = "jetbrains.youtrack.initialization.finished"

  /**
   * Only the attribute's presence matters; startInit stores a bare Object as a marker.
   */
  fun isInitStarted(ctx: ServletContext) = ctx.getAttribute(youTrackInitStarted) != null

  fun startInit(ctx: ServletContext) {
    ctx.setAttribute(youTrackInitStarted, Object())
  }

  /**
   * True for RUNNING and any later state, so it becomes true only at the very end of init.
   */
  fun isInitFinished() = !applicationStateHolder.get().isEarlierThan(ApplicationState.RUNNING)

  fun init() {
    logger.info { "YouTrack init started" }

    applicationStateHolder.set(ApplicationState.SPRING_INITIALIZED)

    // Stays suspended across every step below until resumeIndexing near the end of init.
    TextIndexOperations.textIndexManager.suspendIndexing()

    transactional {
      localizationService.init()
    }
    applicationStateHolder.set(ApplicationState.LOCALIZATION_SERVICE_INITIALIZED)
    transactional {
      // setupComplete is set to true only at the end of init, so later starts skip user
      // initialization.
      if (!xdApplicationMetaData.setupComplete) {
        userService.init()
      }
    }
    applicationStateHolder.set(ApplicationState.USER_SERVICE_INITIALIZED)

    licenseUpdaters.doUpdate()
    // Both checks abort startup with RuntimeException, and they run before any refactoring touches
    // the data.
    checkMigrationIsPossible()
    checkTouchedByBuild()
    applicationStateHolder.set(ApplicationState.LICENSE_AND_LIABILITY_CHECKED)

    val environmentConfig = persistentDataEnvironment.getEnvironmentConfig()
    // For writable environments only, unique property indexes are removed and their creation
    // postponed while refactorings change the data.
    if (!environmentConfig.envIsReadonly) {
      TransientStoreUtil.setPostponeUniqueIndexes(true)
      DnqUtils.removeUniquePropertyIndexes()
    }

    applicationStateHolder.set(ApplicationState.REFACTORINGS_STARTED)
    Refactoring.applyAll(pluggedRefactoringContainer)
    applicationStateHolder.set(ApplicationState.REFACTORINGS_FINISHED)

    // Read again rather than reusing the earlier config, so the decision reflects the environment
    // after the refactorings.
    val environmentConfigAfterRefactorings = persistentDataEnvironment.getEnvironmentConfig()
    if (!environmentConfigAfterRefactorings.envIsReadonly) {
      TransientStoreUtil.setPostponeUniqueIndexes(false)
      DnqUtils.initUniqueProperties()
    }

    YouTrackWarmUp.warmUp();
    applicationStateHolder.set(ApplicationState.UNIQUE_INDEXES_INITIALIZED)

    userPermissionsCacheInvalidateListener.start()
    transactional {
      // These hashCode calls only touch each object so that it is created here, inside a
      // transaction; the values are discarded.
      databaseBackupConfig.hashCode()
      textIndexSettings.hashCode()
      featureFlagProvider.hashCode()
    }
    applicationStateHolder.set(ApplicationState.BACKUP_AND_TEXT_INDEX_INITIALIZED)

    transactional {
      try {
        val servletInitParams = ConfigurationParameter.getServletInitParams()
        if (ConfigurationUtil.isYoutrackHosted()) {
          // once setup is complete, drop init params that enable jabber and smtp
          updateBooleanParameter(servletInitParams, ConfigurationParameter.ENABLE_JABBER.key[0])
          updateBooleanParameter(servletInitParams, ConfigurationParameter.ENABLE_SMTP.key[0])
        }
        ConfigurationUtil.parseConfiguration(servletInitParams)

      } catch (e: Exception) {
        logger.warn(e) { "Unable to parse configuration from servlet init params (or system properties)" }
      }

      // Runs whether or not parsing above succeeded, because parse failures are only logged.
      ConfigurationUtil.initConfiguration(true)
    }

    security.hashCode()
    applicationStateHolder.set(ApplicationState.SECURITY_INITIALIZED)

    prefixTrees.init()
    applicationStateHolder.set(ApplicationState.PREFIX_TREES_INITIALIZED)

    applicationStateHolder.set(ApplicationState.HUB_INTEGRATION_STARTING)
    ringConfig.initHubIntegration()
    applicationStateHolder.set(ApplicationState.HUB_INTEGRATION_STARTED)

    appLifecycleListeners.start()
    applicationStateHolder.set(ApplicationState.APP_LIFECYCLE_START)

    startQuartz()

    TextIndexOperations.textIndexManager.resumeIndexing()

    // Set before setupComplete is persisted and before the state becomes RUNNING.
    BaseApplication.getServletContext().setAttribute(youTrackInitFinished, Object());

    transactional {
      xdApplicationMetaData.setupComplete = true
    }
    applicationStateHolder.set(ApplicationState.RUNNING)
    logger.info { "YouTrack init complete" }
  }

  private fun startQuartz() {
    try {
      quartzScheduler.start()
    } catch (e: SchedulerException) {
      // Wrapped as unchecked so it propagates out of init and stops startup before indexing
      // resumes.
      throw RuntimeException(e);
    }
  }

  private fun checkMigrationIsPossible() {
    transactional {
      val touchedByBuild = xdApplicationMetaData.touchedByBuild

      // A stored build of 0 passes; any nonzero build below minBuildNumberToUpgrade aborts with a
      // localized message.
      if (touchedByBuild != 0 && touchedByBuild < minBuildNumberToUpgrade) {
        val oldVersions = "2017.1"
        val currentVersion = centralManager.appicationVersion

        throw RuntimeException(localizer.localizedMsg("YouTrackInit.Update_has_been_cancelled_to_avoid_data_corruption_as_the_database_detected_is_too_old_for_the_direct_upgrade_You_must_update_to_YouTrack_{0}_first_and_then_to_YouTrack_{1}_Please_refer_to_upgrade_manual_for_more_details", *arrayOf(oldVersions, currentVersion)))
      }

      // Checked on every start, even when the build check above passes.
      if (!CharismaLicenseChecker.isFreeUpgradeAllowed()) {
        throw RuntimeException(localizer.localizedMsg("YouTrackInit.Update_has_been_cancelled_to_avoid_data_corruption_as_free_upgrade_period_for_your_license_has_expired_Please_refer_to_upgrade_manual_for_more_details"))
      }
    }
  }

  private fun checkTouchedByBuild() {
    transactional {
      // When this system property is true, a database stamped by a newer build may still be
      // opened.
      val downgradeAllowed = java.lang.Boolean.getBoolean("jetbrains.charisma.suckTheTractorDriversDick")
      val amd = xdApplicationMetaData
      val touchedByBuild = amd.touchedByBuild
      try {
        // A null build skips the let block, so nothing is checked or stamped; a non-numeric build
        // throws NumberFormatException, which the empty catch swallows with the same effect.
        val currentBuild = applicationBuild?.toInt()
        currentBuild?.let {
          // Example: database stamped 40000 and current build 39000 throws unless downgrade is
          // allowed; build 41000 passes and restamps the database as 41000.
          if (it < touchedByBuild && !downgradeAllowed) {
            throw RuntimeException(localizer.localizedMsg("YouTrackInit.Your_database_was_touched_by_YouTrack_build_{0}_Downgrade_is_denied_please_restore_your_database_from_backup", *arrayOf(touchedByBuild)))
          }
          // Build and version are written only when they differ from the stored values.
          if (amd.touchedByBuild != currentBuild) {
            amd.touchedByBuild = currentBuild
          }
          val version = centralManager.appicationVersion
          if (amd.touchedByVersion != version) {
            amd.touchedByVersion = version
          }
        }
      } catch (e: NumberFormatException) {
      }
    }
  }

  /**
   * Sets the parameter to null only when its value parses as true and setup is already complete;
   * missing or false values stay unchanged, since parseBoolean of null is false.
   */
  internal fun updateBooleanParameter(servletInitParams: MutableMap<String, String?>,
                                      paramKey: String) {
    if (java.lang.Boolean.parseBoolean(servletInitParams.get(paramKey)) &&
    xdApplicationMetaData.setupComplete) {
      servletInitParams.put(paramKey, null)
    }
  }
}

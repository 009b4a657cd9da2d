/*
 * Supplies the database setup: it picks the database and backup locations depending on whether the
 * instance is hosted, builds Exodus environment and store configs from configuration properties,
 * and opens the entity store. Store creation either opens a local environment directly or, when a
 * replication host is configured, hands the prepared configs and location to the replicator. The
 * text index environment gets fixed tuning plus the same NIO and cipher adjustments read from
 * properties.
 */
package jetbrains.charisma.bootstrap

import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.charisma.main.ConfigurationUtil
import jetbrains.charisma.persistent.EventsMultiplexerJobProcessor
import jetbrains.exodus.core.execution.JobProcessor
import jetbrains.exodus.entitystore.PersistentEntityStoreConfig
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.exodus.entitystore.replication.MetaServerImpl
import jetbrains.exodus.env.EnvironmentConfig
import jetbrains.exodus.env.Environments
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.application.DatabaseSettingsFactory

import org.springframework.stereotype.Service

@Service("databaseSettingsFactory")
class DatabaseSettingsFactoryImpl : DatabaseSettingsFactory {

  override fun resolveDbLocation(): String {
    // Hosted instances must name the database location explicitly and fail fast without it; others
    // append the youtrack subdirectory to the resolved database.location, so /data becomes
    // /data/youtrack.
    return if (ConfigurationUtil.isYoutrackHosted()) {
      ConfigurationParameter.getParameter("youtrack.hosted.database.location")
        ?: throw IllegalStateException("youtrack.hosted.database.location should be specified for a hosted instance")
    } else {
      ServiceLocator.getResolver().parseStringValue("database.location") + "/youtrack"
    }
  }

  /**
   * The hosted branch returns null when the backup parameter is absent.
   */
  override fun resolveBackupLocation(): String? {
    return if (ConfigurationUtil.isYoutrackHosted()) {
      ConfigurationParameter.getParameter("youtrack.hosted.database.backup.location")
    } else {
      ServiceLocator.getResolver().parseStringValue("database.backup.location")
    }
  }

  override fun createTextIndexEnvironmentConfig(): EnvironmentConfig {

    return EnvironmentConfig()
      .setGcMinUtilization(80)
      .setTreeMaxPageSize(256)
      .setLogClearInvalid(true)
      .setLogFileSize(16384)
      .setManagementOperationsRestricted(false)
      .adjustNioSetting()
      .adjustCipherSettings()
  }

  private fun EnvironmentConfig.adjustNioSetting(): EnvironmentConfig{
    // NIO log caching is switched off unless the property is set; when it is set, the config keeps
    // whatever value it already holds.
    return if (ConfigurationParameter.STRATEGY.getProperty("exodus.log.cache.useNIO") == null) {
      setLogCacheUseNio(false)
    }else{
      this
    }
  }

  override fun createPersistentEntityStore(): PersistentEntityStoreImpl {

    // All three values are built before the branch, so the replicated path receives the same
    // location, environment settings and store settings.
    val dbLocation = resolveDbLocation()
    val envConfig = createEnvironmentConfig()
    val config = createStoreConfig()

    // Without a replication host the store opens a plain environment at the local location under
    // the databaseKey name.
    val replicationHost = ConfigurationParameter.getParameter(YouTrackRepilcator.hostProp) ?: return PersistentEntityStoreImpl(config, Environments.newInstance(dbLocation, envConfig), null, databaseKey)

    return YouTrackRepilcator(replicationHost).doReplicate(envConfig, config, dbLocation)
  }

  override fun createEventsMultiplexerJobProcessor(key: String): JobProcessor {
    return EventsMultiplexerJobProcessor(key)
  }

  private fun createEnvironmentConfig(): jetbrains.exodus.env.EnvironmentConfig {
    return EnvironmentConfig(ConfigurationParameter.STRATEGY)
      .adjustReplicationSetting()
      .adjustNioSetting()
  }

  private fun EnvironmentConfig.adjustReplicationSetting(): EnvironmentConfig {
    // A meta server is attached only for a positive integer port; a missing, non-numeric, zero or
    // negative value returns the config unchanged.
    val replicationPort = ConfigurationParameter.getParameter("jetbrains.youtrack.replication.server.port")
    if (replicationPort != null) {
      try {
        val port = replicationPort.toInt()
        if (port > 0) {
          return setMetaServer(MetaServerImpl(port))
        }
      } catch (nfe: NumberFormatException) {
        // ignore
      }
    }
    return this
  }

  private fun createStoreConfig(): jetbrains.exodus.entitystore.PersistentEntityStoreConfig {
    return PersistentEntityStoreConfig(ConfigurationParameter.STRATEGY)
  }

  /**
   * Each cipher setting is applied only if its property exists; the basic IV must parse as a long,
   * or parseLong throws NumberFormatException.
   */
  private fun EnvironmentConfig.adjustCipherSettings(): EnvironmentConfig {
    var config = this
    val cipherID = ConfigurationParameter.STRATEGY.getProperty("exodus.cipherId")
    if (cipherID != null) {
      config = config.setCipherId(cipherID)
    }
    val cipherBasicIV = ConfigurationParameter.STRATEGY.getProperty("exodus.cipherBasicIV")
    if (cipherBasicIV != null) {
      config = config.setCipherBasicIV(java.lang.Long.parseLong(cipherBasicIV))
    }
    val cipherKey = ConfigurationParameter.STRATEGY.getProperty("exodus.cipherKey")
    if (cipherKey != null) {
      config = config.setCipherKey(cipherKey)
    }
    return config
  }

  companion object {
    const val databaseKey = "teamsysstore"
  }
}

package jetbrains.youtrack.api.application;

import jetbrains.exodus.core.execution.JobProcessor;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.env.EnvironmentConfig;

/**
 * Where the database and its backups live and how its store, text index environment and event
 * job processors are made (bean "databaseSettingsFactory").
 */
public interface DatabaseSettingsFactory {
  String resolveDbLocation();

  /**
   * Null when no backup location is configured.
   */
  String resolveBackupLocation();

  EnvironmentConfig createTextIndexEnvironmentConfig();

  PersistentEntityStoreImpl createPersistentEntityStore();

  JobProcessor createEventsMultiplexerJobProcessor(String key);
}

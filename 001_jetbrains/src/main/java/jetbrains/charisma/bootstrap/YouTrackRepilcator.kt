/*
 * Opens the entity store in replicated mode, backed by an S3-compatible bucket. Construction reads
 * the bucket, region, credentials and ports from configuration. It then builds an async S3 client
 * on a Netty HTTP client shared by all instances and wraps it in an S3Replicator for the given
 * host. doReplicate installs that replicator into the store config and opens the environment
 * read-only for the duration of the open call.
 */
package jetbrains.charisma.bootstrap

import java.net.URI

import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.exodus.entitystore.PersistentEntityStoreConfig
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.exodus.entitystore.replication.S3Replicator
import jetbrains.exodus.env.EnvironmentConfig
import jetbrains.exodus.env.Environments

import software.amazon.awssdk.core.auth.AwsCredentials
import software.amazon.awssdk.core.auth.DefaultCredentialsProvider
import software.amazon.awssdk.core.auth.StaticCredentialsProvider
import software.amazon.awssdk.core.client.builder.ClientAsyncHttpConfiguration
import software.amazon.awssdk.core.regions.Region
import software.amazon.awssdk.http.nio.netty.DefaultEventLoopGroupFactory
import software.amazon.awssdk.http.nio.netty.EventLoopGroupConfiguration
import software.amazon.awssdk.http.nio.netty.NettySdkHttpClientFactory
import software.amazon.awssdk.services.s3.S3AdvancedConfiguration
import software.amazon.awssdk.services.s3.S3AsyncClient

class YouTrackRepilcator(val host: String) {
  private val bucket: String = ConfigurationParameter.getParameter(bucketProp, "youtrack")
  private val region: String = ConfigurationParameter.getParameter(regionProp, "eu-west-1")
  private val accessKey: String? = ConfigurationParameter.getParameter(accessKeyProp)
  private val secretKey: String? = ConfigurationParameter.getParameter(secretKeyProp)

  private val minioPort : String? = ConfigurationParameter.getParameter(minioPortProp)

  private val s3: S3AsyncClient = S3AsyncClient.builder()
    .asyncHttpConfiguration(ClientAsyncHttpConfiguration.builder().httpClient(httpClient).build())
    .region(Region.of(region))
    .endpointOverride(if (minioPort.isNullOrEmpty()) null else URI("http://$host:$minioPort"))
    .advancedConfiguration(S3AdvancedConfiguration.builder().pathStyleAccessEnabled(true).build())
    .credentialsProvider(if ((accessKey != null && secretKey != null)) StaticCredentialsProvider.create(
      AwsCredentials.create(
        accessKey,
        secretKey
      )
    ) else DefaultCredentialsProvider.create()).build()

  private val metaPort : String = ConfigurationParameter.getParameter(metaPortProp, "8062")

  /**
   * The meta port defaults to 8062, and toInt throws NumberFormatException on a non-numeric value,
   * which makes construction fail.
   */
  private val replicator = S3Replicator(host, httpClient, metaPort.toInt(), s3, bucket)

  fun doReplicate(envConfig: EnvironmentConfig, config: PersistentEntityStoreConfig, dbLocation: String): PersistentEntityStoreImpl {
    config.setStoreReplicator(replicator)
    // The read-only flag is forced on while the environment opens and restored in finally, so the
    // caller's envConfig ends with its original value even if opening throws; for example, false
    // becomes true, then false again.
    val wasReadOnly = envConfig.getEnvIsReadonly()
    try {
      if (!wasReadOnly) {
        envConfig.setEnvIsReadonly(true)
      }
      val env = Environments.newInstance(dbLocation, envConfig)
      return PersistentEntityStoreImpl(config, env, null, "teamsysstore")
    } finally {
      envConfig.setEnvIsReadonly(wasReadOnly)

    }
  }

  companion object {
    const val hostProp = "jetbrains.youtrack.replication.host"
    const val accessKeyProp = "jetbrains.youtrack.replication.accessKey"
    const val secretKeyProp = "jetbrains.youtrack.replication.secretKey"
    const val minioPortProp = "jetbrains.youtrack.replication.minio.port"
    const val bucketProp = "jetbrains.youtrack.replication.bucket"
    const val regionProp = "jetbrains.youtrack.replication.region"
    const val metaPortProp = "jetbrains.youtrack.replication.meta.port"

    // shared by all replicators
    private val httpClient by lazy {
      // Created on first access, which happens when the first replicator is built, with a
      // two-thread event loop.
      val eventLoopGroupFactory: DefaultEventLoopGroupFactory = DefaultEventLoopGroupFactory.builder().numberOfThreads(2).build()
      val eventLoopGroupConfiguration: EventLoopGroupConfiguration = EventLoopGroupConfiguration.builder().eventLoopGroupFactory(eventLoopGroupFactory).build()
      NettySdkHttpClientFactory.builder().eventLoopGroupConfiguration(eventLoopGroupConfiguration).build().createHttpClient()
    }
  }
}

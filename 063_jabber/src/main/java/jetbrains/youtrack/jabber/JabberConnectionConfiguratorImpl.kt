/*
 * Builds, replaces and drops the XMPP connection a SmackJabberService sends through. configure
 * reads the notification settings in a store transaction, drops the current connection and, when
 * Jabber is on, connects on the caller's thread or on one background thread. connect configures
 * Smack, registers the bot's listener, connects, logs in and enables automatic reconnection before
 * handing the connection to the service.
 */
package jetbrains.youtrack.jabber

import java.util.concurrent.Executors

import jetbrains.exodus.database.transactional
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.notifications.JabberConnectionConfigurator
import jetbrains.youtrack.api.notifications.YoutrackJabberService
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.core.ssl.SSLContextFactory

import mu.KLogging

import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.ReconnectionManager
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.springframework.stereotype.Service

/**
 * Connects Jabber services to the XMPP server of the notification settings (bean
 * "notificationsConfig"): server, port, service name, login and password, an optional client key,
 * and legacy SSL (TLS from the first byte) or STARTTLS when the server offers it. The bot's
 * PacketListener (bean "packetListener") gets the incoming messages of the connection.
 */
@Service("jabberConfigurator")
class JabberConnectionConfiguratorImpl : JabberConnectionConfigurator {

    companion object : KLogging()

    /**
     * One daemon thread, so asynchronous connects run one at a time in request order and don't
     * keep the JVM from exiting.
     */
    private val connector = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "Jabber connector").apply { isDaemon = true }
    }

    /**
     * A copy of the settings taken inside the transaction, so connect can use them later on the
     * connector thread.
     */
    private class Settings(
            val enabled: Boolean,
            val host: String?,
            val port: Int,
            val serviceName: String?,
            val login: String?,
            val password: String?,
            val sslKey: Entity?,
            val legacySsl: Boolean)

    override fun create(): YoutrackJabberService = SmackJabberService()

    override fun configure(jabber: YoutrackJabberService, configAsync: Boolean) {
        val service = jabber as SmackJabberService
        val settings = readSettings()
        /**
         * The old connection is dropped before the enabled check, so turning Jabber off also
         * closes it.
         */
        disconnect(service)
        if (!settings.enabled) {
            logger.info { "Jabber notifications are off" }
            return
        }
        if (configAsync) {
            // The caller returns at once and learns nothing of the outcome.
            connector.execute { connect(service, settings) }
        } else {
            connect(service, settings)
        }
    }

    override fun disconnect(jabber: YoutrackJabberService) {
        val service = jabber as SmackJabberService
        val connection = service.connection
        // The field is cleared before disconnecting, so senders stop using the connection at once;
        // a connection that is already closed is just forgotten.
        service.connection = null
        if (connection != null && connection.isConnected) {
            connection.disconnect()
        }
    }

    private fun readSettings(): Settings = DnqUtils.getTransientStore().transactional(true) {
        val config = XdNotificationsConfig(ServiceLocator.getBean("notificationsConfig") as Entity)
        Settings(config.enableJabber, config.jabberServer, config.jabberPort, config.jabberServiceName,
                config.jabberLogin, config.jabberPassword, config.jabberSslKey?.entity, config.jabberLegacySSL)
    }

    private fun connect(service: SmackJabberService, settings: Settings) {
        try {
            val sslContext = (ServiceLocator.getBean("sslContextFactory") as SSLContextFactory).createContext(settings.sslKey)
            // A blank service name falls back to the host, e.g. host "chat" with service name " "
            // gives service name "chat".
            val builder = XMPPTCPConnectionConfiguration.builder()
                    .setUsernameAndPassword(settings.login, settings.password)
                    .setServiceName(if (settings.serviceName.isNullOrBlank()) settings.host else settings.serviceName)
                    .setHost(settings.host)
                    .setPort(settings.port)
                    .setCustomSSLContext(sslContext)
            if (settings.legacySsl) {
                // Disabled here only means no STARTTLS negotiation; the encryption comes from the
                // SSL socket factory set next.
                builder.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                builder.setSocketFactory(sslContext.socketFactory)
            } else {
                builder.setSecurityMode(ConnectionConfiguration.SecurityMode.ifpossible)
            }
            val connection = XMPPTCPConnection(builder.build())
            val packetListener = ServiceLocator.getBean("packetListener") as PacketListener
            // Registered before connect and login, so stanzas arriving right after login already
            // reach the bot.
            connection.addAsyncStanzaListener(packetListener, packetListener.filter)
            connection.connect()
            connection.login()
            ReconnectionManager.getInstanceFor(connection).enableAutomaticReconnection()
            // Set only after login succeeded; on any failure above, this call sets no connection
            // on the service.
            service.connection = connection
            logger.info { "Connected to Jabber server ${settings.host}:${settings.port} as ${settings.login}" }
        } catch (e: Exception) {
            logger.error(e) { "Can't connect to Jabber server ${settings.host}:${settings.port} as ${settings.login}" }
        }
    }
}
